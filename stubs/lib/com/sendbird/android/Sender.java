/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

/**
 * The user who sent a message, as of the time it was sent.
 */
public class Sender extends User {

    Sender(User user) {
        super(user);
    }
}
