/*
 * Conversation kinds; ConversationCache adds the app key only for single.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single, group, chatroom
}
