/*
 * Mutable user model whose fields mirror stored user columns. Besides plain accessors it has three
 * pieces of logic: the gender is kept both as text and as a transient enum, copyFrom merges
 * another entry's profile with optional flags, and resolveDisplayName picks the name to show.
 */
package cn.jpush.im.android.impl;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

import java.io.File;
import java.util.Map;

/** A user as stored in the users table; the field names are the server's JSON keys. */
public class UserEntry implements UserInfo {
    private long uid;
    private String username;
    private String nickname;
    private String signature;
    /**
     * Stored text form of the gender, which becomes the enum's ordinal as a string once setGender
     * runs; setGenderText sets it without touching genderValue.
     */
    private String gender;
    private String birthday;
    private String region;
    private String address;
    private String avatar;
    private String appkey;
    private int star;
    private int mtime;
    private String memoName;
    private int blacklist;
    private int noDisturb;
    private boolean friend;
    private String notename;
    private String noteText;
    private Map<?, ?> extras;
    /**
     * Transient enum view of the gender, unknown by default and left out of serialization. Only
     * setGender and copyFrom change it, so after setGenderText it may disagree with the text
     * field.
     */
    private transient Gender genderValue = Gender.unknown;

    public long getUserID() {
        return uid;
    }

    public void setUserID(long uid) {
        this.uid = uid;
    }

    @Override
    public String getUserName() {
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /** The gender as stored: its ordinal as text, "" when none was given. */
    public String getGenderText() {
        // Maps null to the empty string so callers never get null here.
        return gender == null ? "" : gender;
    }

    public void setGenderText(String gender) {
        this.gender = gender;
    }

    public Gender getGender() {
        return genderValue;
    }

    /**
     * Sets both forms together; for example, a gender whose ordinal is 2 is stored as the text
     * "2". A null gender throws.
     */
    public void setGender(Gender gender) {
        this.genderValue = gender;
        this.gender = String.valueOf(gender.ordinal());
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public File getAvatarFile() {
        return avatar == null ? null : new File(avatar);
    }

    @Override
    public String getAppKey() {
        return appkey;
    }

    public void setAppKey(String appkey) {
        this.appkey = appkey;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getmTime() {
        return mtime;
    }

    public void setmTime(int mtime) {
        this.mtime = mtime;
    }

    public String getMemoName() {
        return memoName;
    }

    public void setMemoName(String memoName) {
        this.memoName = memoName;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    @Override
    public String getNotename() {
        return notename;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public Map<?, ?> getUserExtras() {
        return extras;
    }

    public void setUserExtras(Map<?, ?> extras) {
        this.extras = extras;
    }

    /** Takes the other's profile, and its flags where asked, as UserStore stores them. */
    public void copyFrom(UserEntry other, boolean withBlacklist, boolean withNoDisturb, boolean withFriend) {
        username = other.username;
        nickname = other.nickname;
        signature = other.signature;
        gender = other.gender;
        genderValue = other.genderValue;
        birthday = other.birthday;
        region = other.region;
        address = other.address;
        avatar = other.avatar;
        appkey = other.appkey;
        star = other.star;
        mtime = other.mtime;
        memoName = other.memoName;
        if (withBlacklist) {
            blacklist = other.blacklist;
        }
        if (withNoDisturb) {
            noDisturb = other.noDisturb;
        }
        // withFriend covers the friend flag together with notename and noteText.
        if (withFriend) {
            friend = other.friend;
            notename = other.notename;
            noteText = other.noteText;
        }
    }

    /**
     * Prefers the note name when asked and non-empty, then the nickname, then the username. For
     * example, notename "" and nickname "nick" give "nick" even with withNoteName true; with
     * nickname null as well, the username comes back, which may itself be null.
     */
    public String resolveDisplayName(boolean withNoteName) {
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        return TextUtils.isEmpty(nickname) ? username : nickname;
    }
}
