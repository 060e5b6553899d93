/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

/**
 * A text message sent by a user.
 */
public class UserMessage extends BaseMessage {

    UserMessage(String requestId, String channelUrl, String message, String data, String customType, User sender) {
        super(requestId, channelUrl, message, data, customType, sender);
    }

    @Override
    UserMessage copy() {
        UserMessage copy = new UserMessage(requestId, channelUrl, message, data, customType, sender);
        copyStateTo(copy);
        return copy;
    }
}
