/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.io.File;
import java.net.URLConnection;

/**
 * What every channel has: url, name, data, and sending and editing messages. A send returns the
 * pending message at once; the handler later gets the stored message, or a failed copy and the
 * error.
 */
public abstract class BaseChannel {

    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface SendFileMessageHandler {
        void onSent(FileMessage message, SendBirdException e);
    }

    public interface UpdateUserMessageHandler {
        void onUpdated(UserMessage message, SendBirdException e);
    }

    final String url;
    final String name;
    final String coverUrl;
    final String data;
    final String customType;
    final long createdAt;

    BaseChannel(String url, String name, String coverUrl, String data, String customType, long createdAt) {
        this.url = url;
        this.name = name == null ? "" : name;
        this.coverUrl = coverUrl == null ? "" : coverUrl;
        this.data = data == null ? "" : data;
        this.customType = customType == null ? "" : customType;
        this.createdAt = createdAt;
    }

    /** The service-side channel this object stands for. */
    abstract GroupChannel record();

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public UserMessage sendUserMessage(String message, SendUserMessageHandler handler) {
        return sendUserMessage(new UserMessageParams(message), handler);
    }

    public UserMessage sendUserMessage(UserMessageParams params, final SendUserMessageHandler handler) {
        final User sender = SendBird.getCurrentUser();
        final UserMessage pending = new UserMessage(LocalChatService.newRequestId(), url, params.message, params.data,
                params.customType, sender);
        pending.createdAt = System.currentTimeMillis();
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                UserMessage result;
                SendBirdException error = null;
                try {
                    if (sender == null || SendBird.getCurrentUserId() == null) {
                        throw SendBird.connectionRequired();
                    }
                    result = (UserMessage) LocalChatService.getInstance().addMessage(record(), pending.copy(), sender.userId);
                } catch (SendBirdException e) {
                    error = e;
                    result = pending.copy();
                    result.sendingStatus = BaseMessage.SendingStatus.FAILED;
                }
                if (handler != null) {
                    handler.onSent(result, error);
                }
            }
        });
        return pending;
    }

    /**
     * Sends a file. The stand-in has no file store: the message points at the file where it is
     * (a file: URI), with the name and MIME type of the params or else of the file.
     */
    public FileMessage sendFileMessage(final FileMessageParams params, final SendFileMessageHandler handler) {
        final User sender = SendBird.getCurrentUser();
        File file = params.file;
        String name = params.fileName != null ? params.fileName : file == null ? "" : file.getName();
        String type = params.mimeType;
        if (type == null || type.isEmpty()) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        if (type == null) {
            type = "application/octet-stream";
        }
        final FileMessage pending = new FileMessage(LocalChatService.newRequestId(), url,
                file == null ? "" : file.toURI().toString(), name, type, file == null ? 0 : (int) file.length(),
                params.data, null, sender);
        pending.createdAt = System.currentTimeMillis();
        pending.messageParams = params;
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                FileMessage result;
                SendBirdException error = null;
                try {
                    if (sender == null || SendBird.getCurrentUserId() == null) {
                        throw SendBird.connectionRequired();
                    }
                    if (params.file == null || !params.file.isFile()) {
                        throw new SendBirdException("File not found.", SendBirdException.ERR_INVALID_PARAMETER);
                    }
                    FileMessage toStore = pending.copy();
                    toStore.messageParams = null;
                    result = (FileMessage) LocalChatService.getInstance().addMessage(record(), toStore, sender.userId);
                } catch (SendBirdException e) {
                    error = e;
                    result = pending.copy();
                    result.sendingStatus = BaseMessage.SendingStatus.FAILED;
                }
                if (handler != null) {
                    handler.onSent(result, error);
                }
            }
        });
        return pending;
    }

    /** Edits the connected user's own message; null data or custom type keep the old value. */
    public void updateUserMessage(final long messageId, final String message, final String data, final String customType,
                                  final UpdateUserMessageHandler handler) {
        final String userId = SendBird.getCurrentUserId();
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                UserMessage result = null;
                SendBirdException error = null;
                try {
                    if (userId == null) {
                        throw SendBird.connectionRequired();
                    }
                    result = LocalChatService.getInstance().updateUserMessage(record(), userId, messageId, message, data, customType);
                } catch (SendBirdException e) {
                    error = e;
                }
                if (handler != null) {
                    handler.onUpdated(result, error);
                }
            }
        });
    }
}
