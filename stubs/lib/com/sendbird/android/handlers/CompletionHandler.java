/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see com.sendbird.android.LocalChatService).
 */
package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

/** Called once a call is done; the exception is null on success. */
public interface CompletionHandler {

    void onCompleted(SendBirdException e);
}
