/*
 * The kinds of message content, one for each content class.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, prompt, eventNotification
}
