/*
 * Immutable message content for a prompt, carrying display text and a prompt kind. Its content
 * type is always prompt, and message_retract is the only kind defined.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class PromptContent extends MessageContent {
    public enum PromptType {
        message_retract
    }

    private final String promptText;
    private final PromptType promptType;

    public PromptContent(String promptText, PromptType promptType) {
        this.promptText = promptText;
        this.promptType = promptType;
    }

    public String getPromptText() {
        return promptText;
    }

    public PromptType getPromptType() {
        return promptType;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.prompt;
    }
}
