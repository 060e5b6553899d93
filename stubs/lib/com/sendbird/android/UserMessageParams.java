/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

/**
 * What a user message is sent with: the text, and optionally data and a custom type.
 */
public class UserMessageParams {

    String message;
    String data;
    String customType;

    public UserMessageParams(String message) {
        this.message = message;
    }

    public UserMessageParams setData(String data) {
        this.data = data;
        return this;
    }

    public UserMessageParams setCustomType(String customType) {
        this.customType = customType;
        return this;
    }
}
