/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages back through a channel's messages, from the newest: each load gives the messages sent
 * before the oldest one loaded so far.
 */
public class PreviousMessageListQuery {

    public interface MessageListQueryResult {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    private final GroupChannel channel;
    private long oldestLoadedId = Long.MAX_VALUE;
    private boolean hasMore = true;

    PreviousMessageListQuery(GroupChannel channel) {
        this.channel = channel;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Loads up to {@code limit} earlier messages, oldest first, or newest first when
     * {@code reverse}.
     */
    public void load(final int limit, final boolean reverse, final MessageListQueryResult handler) {
        final String userId = SendBird.getCurrentUserId();
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (userId == null || !channel.hasMember(userId)) {
                    if (handler != null) {
                        handler.onResult(null, userId == null ? SendBird.connectionRequired() : LocalChatService.notMember());
                    }
                    return;
                }
                List<BaseMessage> page = new ArrayList<>();
                synchronized (LocalChatService.LOCK) {
                    int end = channel.messages.size();
                    while (end > 0 && channel.messages.get(end - 1).messageId >= oldestLoadedId) {
                        end--;
                    }
                    int start = Math.max(0, end - Math.max(1, limit));
                    page.addAll(channel.messages.subList(start, end));
                    hasMore = start > 0;
                    if (!page.isEmpty()) {
                        oldestLoadedId = page.get(0).messageId;
                    }
                }
                if (reverse) {
                    Collections.reverse(page);
                }
                if (handler != null) {
                    handler.onResult(page, null);
                }
            }
        });
    }
}
