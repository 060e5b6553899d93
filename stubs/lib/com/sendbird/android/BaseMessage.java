/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

/**
 * A message of a channel. A message that is still being sent has id 0 and a request id; the
 * message the service stored has its own id and keeps the request id.
 */
public abstract class BaseMessage {

    /** Where a message stands in being sent. */
    public enum SendingStatus {
        NONE, PENDING, FAILED, SUCCEEDED, CANCELED
    }

    long messageId;
    final String requestId;
    final String channelUrl;
    String message;
    String data;
    String customType;
    long createdAt;
    long updatedAt;
    final Sender sender;
    SendingStatus sendingStatus;

    BaseMessage(String requestId, String channelUrl, String message, String data, String customType, User sender) {
        this.requestId = requestId == null ? "" : requestId;
        this.channelUrl = channelUrl;
        this.message = message == null ? "" : message;
        this.data = data == null ? "" : data;
        this.customType = customType == null ? "" : customType;
        this.sender = sender == null ? null : new Sender(sender);
        this.sendingStatus = SendingStatus.PENDING;
    }

    /** A copy of this message (same request id) as another instance, used for pending/sent copies. */
    abstract BaseMessage copy();

    void copyStateTo(BaseMessage other) {
        other.messageId = messageId;
        other.createdAt = createdAt;
        other.updatedAt = updatedAt;
        other.sendingStatus = sendingStatus;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /** When the message was last edited; 0 if never. */
    public long getUpdatedAt() {
        return updatedAt;
    }

    public Sender getSender() {
        return sender;
    }

    public SendingStatus getSendingStatus() {
        return sendingStatus;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + messageId + ", requestId=" + requestId + ", channel=" + channelUrl
                + ", status=" + sendingStatus + ", message=" + message + "}";
    }
}
