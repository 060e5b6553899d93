/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see com.sendbird.android.LocalChatService).
 */
package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

/** Result of SendBird.init. */
public interface InitResultHandler {

    /** Called before a local cache migration starts (the stand-in has none to migrate). */
    void onMigrationStarted();

    void onInitFailed(SendBirdException e);

    void onInitSucceed();
}
