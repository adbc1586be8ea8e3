/*
 * Tests the storage layer directly, on top of the logged-in setup. It covers saving and reading
 * users, and field updates that must reach both the cached object and the database row and retitle
 * single conversations. It also covers user flags and contact notes, and conversation creation,
 * titling, updates and deletion, including their tables and avatar file. Finally it checks that
 * bad arguments and calls made before initialization are refused. fresh() clears the user cache,
 * so its read comes from the database.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;
import android.content.Context;

import cn.jpush.im.android.AppGlobals;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.JsonModels;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StorageTest extends ServerTestBase {

    /**
     * Builds an unsaved user with app key testkey and nickname "nick <name>", the same pattern the
     * base class uses for server users.
     */
    private static UserEntry user(long uid, String name) {
        UserEntry user = new UserEntry();
        user.setUserID(uid);
        user.setUserName(name);
        user.setAppKey("testkey");
        user.setNickname("nick " + name);
        return user;
    }

    @Test
    public void usersAreSavedAndReadBack() {
        UserEntry eve = user(10, "eve");
        eve.setGender(UserInfo.Gender.female);
        // saveUser returns true when it stores the user.
        assertTrue(UserCache.saveUser(eve));
        UserCache.saveUsers(Arrays.asList(user(11, "fay"), user(12, "gil")), true, true, true, true);
        // Clearing the cache makes the reads below come from the database, so they prove the rows
        // were written.
        UserCache.clearCache();
        assertEquals("eve", UserCache.getUser(10).getUserName());
        assertEquals(UserInfo.Gender.female, UserCache.getUser(10).getGender());
        assertEquals(11, UserCache.getUserByName("fay", "testkey").getUserID());
        // Four users, though only three were saved here, so one comes from the setup.
        assertEquals(4, UserCache.getAllUsers().size());
        // Uids without a row, 98 and 99, are left out of the result rather than returned as nulls.
        assertEquals(2, UserCache.getUsers(Arrays.asList(11L, 12L, 98L, 99L)).size());

        // Rows are inserted straight into the users table, bypassing UserCache; the same values
        // object is reused, so uid 14 also gets the name hal.
        ContentValues row = new ContentValues();
        row.put("uid", 13);
        row.put("username", "hal");
        DbAccess.insert("users", row);
        row.put("uid", 14);
        row.put("appkey", "otherkey");
        DbAccess.insert("users", row);
        // Row 13, inserted without an app key, reads back with testkey, while row 14 keeps
        // otherkey.
        assertEquals("testkey", UserCache.getUser(13).getAppKey());
        assertEquals("otherkey", UserCache.getUser(14).getAppKey());
        // The name lookup is scoped by app key: hal under testkey finds 13, though 14 has the same
        // name under another key.
        assertEquals(13, UserCache.queryUserId("hal", "testkey"));
    }

    @Test
    public void updatesAreStoredCachedAndTitleTheConversation() {
        // The cached object is taken before any update, so the loop below checks that object as
        // well as a fresh database read.
        UserCache.saveUser(user(10, "eve"));
        UserEntry cached = UserCache.getUser(10);
        // The conversation is created with a null app key, yet the checks below find it under
        // testkey.
        ConversationDb.getOrCreateConversation(ConversationType.single, "eve", null);
        UserCache.updateNickname(10, "Evie");
        assertEquals("Evie", ConversationDb.findConversation(ConversationType.single, "eve", "testkey").getTitle());
        // A note name takes over the title from the nickname.
        UserCache.updateNotename(10, "E");
        assertEquals("E", ConversationDb.findConversation(ConversationType.single, "eve", "testkey").getTitle());
        UserCache.updateNoteText(10, "text");
        UserCache.updateMemoName(10, "memo");
        UserCache.updateAddress(10, "street");
        UserCache.updateAlias(10, "/alias.png");
        UserCache.updateAvatar(10, "/avatar.png");
        UserCache.updateGender(10, UserInfo.Gender.male);
        UserCache.updateRegion(10, "north");
        UserCache.updateSignature(10, "hi");
        // Both the object held from before the updates and a fresh database read must carry every
        // updated field.
        for (UserEntry user : Arrays.asList(cached, fresh(10))) {
            assertEquals("Evie", user.getNickname());
            assertEquals("E", user.getNotename());
            assertEquals("text", user.getNoteText());
            assertEquals("memo", user.getMemoName());
            assertEquals("street", user.getAddress());
            assertEquals("/avatar.png", user.getAvatar());
            // Birthday stays null, since none of the updates above sets it.
            assertNull(user.getBirthday());
            assertEquals(UserInfo.Gender.male, user.getGender());
            assertEquals("north", user.getRegion());
            assertEquals("hi", user.getSignature());
        }

        // The field map is keyed by field names; gender is given as the number 2 and reads back as
        // female, and birthday is stored as text.
        Map<String, Object> fields = new HashMap<>();
        fields.put(UserInfo.Field.nickname.toString(), "Eva");
        fields.put(UserInfo.Field.birthday.toString(), "1999");
        fields.put(UserInfo.Field.signature.toString(), "yo");
        fields.put(UserInfo.Field.gender.toString(), 2);
        fields.put(UserInfo.Field.region.toString(), "south");
        fields.put(UserInfo.Field.address.toString(), "road");
        fields.put(UserInfo.Field.extras.toString(), Collections.singletonMap("k", "v"));
        // Loads the user into the cache first, so updateUserInfo must change the cached copy as
        // well as the row.
        UserCache.getUser(10);
        UserCache.updateUserInfo(10, fields);
        for (UserEntry user : Arrays.asList(UserCache.getUser(10), fresh(10))) {
            assertEquals("Eva", user.getNickname());
            assertEquals("1999", user.getBirthday());
            assertEquals(UserInfo.Gender.female, user.getGender());
            assertEquals("road", user.getAddress());
        }
        // An empty note name gives the title back to the nickname, now "Eva".
        UserCache.updateNotename(10, "");
        assertEquals("Eva", ConversationDb.findConversation(ConversationType.single, "eve", "testkey").getTitle());
        // A map with only the nickname leaves other fields, such as the address, as they were.
        UserCache.updateUserInfo(10, Collections.<String, Object>singletonMap(UserInfo.Field.nickname.toString(), "Ev"));
        assertEquals("road", UserCache.getUser(10).getAddress());
    }

    private static UserEntry fresh(long uid) {
        // Clears every cached user, so the read that follows loads the row from the database.
        UserCache.clearCache();
        return UserCache.getUser(uid);
    }

    @Test
    public void flagsAreSetClearedAndRead() {
        // Star is checked through a fresh load, so it must have been written to the row.
        UserCache.saveUsers(Arrays.asList(user(10, "eve"), user(11, "fay")), true, true, true, true);
        UserCache.setFriendFlag(10, true);
        UserCache.setBlacklist(10, true);
        UserCache.setNoDisturb(10, true);
        UserCache.setStar(10, 5);
        assertEquals(1, UserCache.getFriendFlag(10));
        assertEquals(1, UserCache.getBlacklist(10));
        assertEquals(1, UserCache.getNoDisturb(10));
        assertEquals(5, fresh(10).getStar());

        // The bulk setters flag several uids at once; clearBlacklist and clearNoDisturb then reset
        // them, so the four flags sum to 0.
        UserCache.setBlacklistAll(Arrays.asList(10L, 11L), true);
        UserCache.setNoDisturbAll(Arrays.asList(11L), true);
        assertEquals(1, UserCache.getBlacklist(11));
        assertEquals(1, UserCache.getNoDisturb(11));
        UserCache.clearBlacklist();
        UserCache.clearNoDisturb();
        assertEquals(0, UserCache.getBlacklist(10) + UserCache.getBlacklist(11) + UserCache.getNoDisturb(10) + UserCache.getNoDisturb(11));

        // importContacts takes a map from uid to memo info, and each entry marks a friend.
        JsonModels.ContactInfoEntity info = new JsonModels.ContactInfoEntity();
        info.memo_name = "Evie";
        info.memo_others = "note";
        Map<Long, JsonModels.ContactInfoEntity> contacts = new HashMap<>();
        contacts.put(10L, info);
        contacts.put(11L, null);
        UserCache.getInstance().importContacts(contacts);
        assertEquals("Evie", UserCache.getNotename(10));
        assertEquals("note", UserCache.getNoteText(10));
        // A null entry, as for uid 11, still marks the uid as a friend.
        assertEquals(1, UserCache.getFriendFlag(11));
        // clearNotes clears the friend flag and the note name for the listed uids only;
        // clearAllNotes then clears uid 11 as well.
        UserCache.clearNotes(Arrays.asList(10L));
        assertEquals(0, UserCache.getFriendFlag(10));
        assertEquals("", UserCache.getNotename(10));
        UserCache.clearAllNotes();
        assertEquals(0, UserCache.getFriendFlag(11));

        // Uid lookups: by uid to a name and app key pair, by name through the writable database,
        // and by name with app key.
        assertArrayEquals(new String[]{"eve", "testkey"}, UserCache.getUserNameAndAppKey(10));
        assertEquals(10, UserCache.findUserId(DbAccess.getInstance().getWritableDatabase(), "eve"));
        assertEquals(11, UserCache.queryUserId("fay", "testkey"));
    }

    @Test
    public void conversationsAreCreatedTitledUpdatedAndDeleted() throws Exception {
        // A saved conversation keeps the given title and gets the app key testkey; getOrCreate
        // returns it again, now titled from eve's nickname.
        UserCache.saveUser(user(10, "eve"));
        ConversationImpl given = ConversationDb.saveConversation(ConversationType.single, "eve", null, "Given", 5, false);
        assertEquals("Given", given.getTitle());
        assertEquals("testkey", given.getTargetAppKey());
        assertEquals("nick eve", ConversationDb.getOrCreateConversation(ConversationType.single, "eve", "testkey").getTitle());
        // An unknown user's conversation is titled with the target id.
        assertEquals("zed", ConversationDb.getOrCreateConversation(ConversationType.single, "zed", null).getTitle());
        // A group with no stored info is titled with its id; the non-numeric id case at the end is
        // refused.
        assertEquals("999", ConversationDb.saveConversation(ConversationType.group, "999", null, null, 6, true).getTitle());
        // Fetching group 100 first stores its name "team", which then becomes the title.
        new GetGroupInfoTask(100, null, false, false).execute();
        assertEquals("team", ConversationDb.getOrCreateConversation(ConversationType.group, "100", null).getTitle());
        // A group with members but no name is titled from the members, here eve's nickname.
        ContentValues unnamed = new ContentValues();
        unnamed.put("members", "[10]");
        GroupInfoCache.updateGroupInfo(101, unnamed);
        assertEquals("nick eve", ConversationDb.getOrCreateConversation(ConversationType.group, "101", null).getTitle());
        // A chatroom is titled with its id.
        assertEquals("7", ConversationDb.getOrCreateConversation(ConversationType.chatroom, "7", null).getTitle());

        // Six conversations: eve, zed, groups 999, 100 and 101, and chatroom 7; the second
        // getOrCreate for eve reused the first.
        assertEquals(6, ConversationDb.loadConversations(new ArrayList<ConversationImpl>()).size());
        assertTrue(ConversationDb.listAllKeys().contains(given.getOwner()));
        // Three of them are groups: 999, 100 and 101.
        assertEquals(3, ConversationDb.countByWhere("type = ?", new String[]{"group"}));

        // updateName retitles the chatroom, and updateExtra stores text that is read back from the
        // row.
        ConversationDb.updateName(ConversationType.chatroom, "7", null, "room");
        assertEquals("room", ConversationDb.findConversation(ConversationType.chatroom, "7", null).getTitle());
        ConversationDb.updateExtra(ConversationType.single, "eve", "testkey", "x");
        assertEquals("x", ConversationDb.findConversation(ConversationType.single, "eve", "testkey").getExtra());
        // A real temporary file is used as the avatar path, so the test can check that deletion
        // removes the file.
        File avatar = File.createTempFile("avatar", ".png");
        ConversationDb.updateAvatar(ConversationType.single, "eve", "testkey", avatar.getPath());
        assertEquals(1, ConversationDb.countByWhere("avatar = ?", new String[]{avatar.getPath()}));

        // A received text at time 50 becomes the latest text and the last message date.
        given.createReceiveMessage(new TextContent("hello"), "", "user", "", 50, 500, "");
        ConversationImpl stored = ConversationDb.findConversation(ConversationType.single, "eve", "testkey");
        assertEquals("hello", stored.getLatestText());
        assertEquals(50, stored.getLastMsgDate());
        // A retract prompt at time 60 then becomes the latest message, with type prompt.
        given.createReceiveMessage(new PromptContent("gone", PromptContent.PromptType.message_retract), "", "user", "", 60, 501, "");
        stored = ConversationDb.findConversation(ConversationType.single, "eve", "testkey");
        assertEquals(ContentType.prompt, stored.getLatestType());
        assertEquals("gone", stored.getLatestText());
        assertEquals(500, given.getMessage(500).getServerMessageId());

        // unread_cnt is written through raw values and reads back as 3; clearUnreadCount sets it
        // to 0.
        ContentValues unread = new ContentValues();
        unread.put("unread_cnt", 3);
        assertTrue(ConversationDb.updateWithValues(ConversationType.single, "eve", "testkey", unread));
        assertEquals(3, ConversationDb.getUnreadCount(ConversationType.single, "eve", "testkey"));
        ConversationDb.clearUnreadCount(ConversationType.single, "eve", "testkey");
        assertEquals(0, ConversationDb.getUnreadCount(ConversationType.single, "eve", "testkey"));

        // Deleting returns a finished Task whose result is true. It removes the row and the avatar
        // file and drops the tables named by the owner and session key, so the sqlite_master query
        // finds none.
        assertTrue(ConversationDb.deleteConversation(ConversationType.single, "eve", "testkey", avatar.getPath()).getResult());
        assertNull(ConversationDb.findConversation(ConversationType.single, "eve", "testkey"));
        assertFalse(avatar.exists());
        assertEquals(0, DbAccess.rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)",
                new String[]{given.getOwner(), given.getSessionKey()}).getCount());
    }

    @Test
    public void badArgumentsAndCallsBeforeInitAreRefused() {
        // A non-numeric group id and an empty single target give null; null users and a null
        // target for updateWithValues give false.
        assertNull(ConversationDb.saveConversation(ConversationType.group, "abc", null, null, 0, false));
        assertNull(ConversationDb.saveConversation(ConversationType.single, "", null, null, 0, false));
        assertFalse(UserStore.saveUser(null).getResult());
        assertFalse(UserCache.saveUser(null));
        assertFalse(ConversationDb.updateWithValues(ConversationType.single, null, null, new ContentValues()));

        // The context is cleared so calls behave as before initialization, giving null, 0 or
        // false; finally restores it so the rest of the test and the tear-down still work.
        Context context = AppGlobals.context;
        AppGlobals.context = null;
        try {
            assertNull(ConversationDb.getOrCreateConversation(ConversationType.single, "bob", "testkey"));
            assertNull(UserStore.getUser(1));
            assertEquals(0, UserCache.queryUserId("alice", "testkey"));
            // An update made before initialization returns a finished Task with result false.
            assertFalse(UserStore.updateUser(new ContentValues(), 1).getResult());
        } finally {
            AppGlobals.context = context;
        }
    }
}
