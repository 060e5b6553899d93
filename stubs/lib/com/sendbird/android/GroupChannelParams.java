/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * What a group channel is created with. The creating user is always a member.
 */
public class GroupChannelParams {

    final List<String> userIds = new ArrayList<>();
    boolean distinct;
    String data;

    public GroupChannelParams addUserId(String userId) {
        if (userId != null && !userIds.contains(userId)) {
            userIds.add(userId);
        }
        return this;
    }

    /** A distinct channel is reused by a later distinct create with the same members. */
    public GroupChannelParams setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public GroupChannelParams setData(String data) {
        this.data = data;
        return this;
    }
}
