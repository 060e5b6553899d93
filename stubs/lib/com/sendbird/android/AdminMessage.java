/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

/**
 * A message posted by the service's administrators: it has no sender and no request id.
 */
public class AdminMessage extends BaseMessage {

    AdminMessage(String channelUrl, String message, String data, String customType) {
        super("", channelUrl, message, data, customType, null);
    }

    @Override
    AdminMessage copy() {
        AdminMessage copy = new AdminMessage(channelUrl, message, data, customType);
        copyStateTo(copy);
        return copy;
    }
}
