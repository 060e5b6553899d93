/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

/**
 * A member of a group channel (a copy of the user as the channel sees it).
 */
public class Member extends User {

    Member(User user) {
        super(user);
    }
}
