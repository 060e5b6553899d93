/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.io.File;

/**
 * What a file message is sent with: the file, and optionally its name, MIME type and data (name
 * and size are taken from the file).
 */
public class FileMessageParams {

    File file;
    String fileName;
    String mimeType;
    String data;

    public FileMessageParams setFile(File file) {
        this.file = file;
        return this;
    }

    public File getFile() {
        return file;
    }

    public FileMessageParams setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FileMessageParams setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public FileMessageParams setData(String data) {
        this.data = data;
        return this;
    }
}
