/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * A message carrying a file. The stand-in keeps the file where the sender had it; the url is that
 * file's file: URI.
 */
public class FileMessage extends BaseMessage {

    /** A smaller image of an image file. The stand-in makes none, so the list stays empty. */
    public static class Thumbnail {
        private final String url;

        Thumbnail(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    final String url;
    final String name;
    final String type;
    final int size;
    final ArrayList<Thumbnail> thumbnails = new ArrayList<>();
    /** The params it was sent with, kept on the sender's pending and failed copies. */
    FileMessageParams messageParams;

    FileMessage(String requestId, String channelUrl, String url, String name, String type, int size,
                String data, String customType, User sender) {
        super(requestId, channelUrl, "", data, customType, sender);
        this.url = url == null ? "" : url;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.size = size;
    }

    @Override
    FileMessage copy() {
        FileMessage copy = new FileMessage(requestId, channelUrl, url, name, type, size, data, customType, sender);
        copyStateTo(copy);
        copy.thumbnails.addAll(thumbnails);
        copy.messageParams = messageParams;
        return copy;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /** The MIME type. */
    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    /** The params of a message that is pending or failed on this device; null otherwise. */
    public FileMessageParams getMessageParams() {
        return messageParams;
    }
}
