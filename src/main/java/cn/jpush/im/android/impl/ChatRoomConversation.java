package cn.jpush.im.android.impl;

/** A chat room: no tables of its own, its title is the room's name. */
public class ChatRoomConversation extends ConversationImpl {
}
