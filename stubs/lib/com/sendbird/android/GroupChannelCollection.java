/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connected user's channels that match a query, loaded a page at a time and kept up to date:
 * a channel that gets a message, is read, or changes members is updated, one that newly matches
 * within the loaded range is added, and one the user left is deleted. The handler is told on the
 * main looper.
 */
public final class GroupChannelCollection {

    public static final class Builder {
        private final GroupChannelListQuery query;
        private GroupChannelCollectionHandler handler;

        public Builder(GroupChannelListQuery query) {
            this.query = query;
        }

        public Builder setGroupChannelCollectionHandler(GroupChannelCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        public GroupChannelCollection build() {
            GroupChannelCollection collection = new GroupChannelCollection(query);
            collection.handler = handler;
            SendBird.addCollection(collection);
            return collection;
        }
    }

    private final GroupChannelListQuery query;
    // Guarded by LocalChatService.LOCK.
    private final List<GroupChannel> channels = new ArrayList<>();
    private boolean hasMore = true;
    private boolean disposed;
    private volatile GroupChannelCollectionHandler handler;

    private GroupChannelCollection(GroupChannelListQuery query) {
        this.query = query;
    }

    public void setGroupChannelCollectionHandler(GroupChannelCollectionHandler handler) {
        this.handler = handler;
    }

    /** The channels loaded so far, in list order. */
    public List<GroupChannel> getChannelList() {
        synchronized (LocalChatService.LOCK) {
            return new ArrayList<>(channels);
        }
    }

    public boolean hasMore() {
        synchronized (LocalChatService.LOCK) {
            return hasMore;
        }
    }

    /** Loads the next page; the handler gets that page (the whole list is in getChannelList). */
    public void loadMore(final OnChannelLoadResultHandler resultHandler) {
        final String userId = SendBird.getCurrentUserId();
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (userId == null || disposed) {
                    if (resultHandler != null) {
                        resultHandler.onResult(new ArrayList<GroupChannel>(), userId == null ? SendBird.connectionRequired()
                                : new SendBirdException("The collection has been disposed.", SendBirdException.ERR_INVALID_PARAMETER));
                    }
                    return;
                }
                List<GroupChannel> page = new ArrayList<>();
                synchronized (LocalChatService.LOCK) {
                    List<GroupChannel> remaining = query.allMatching(userId);
                    remaining.removeAll(channels);
                    page.addAll(remaining.subList(0, Math.min(remaining.size(), Math.max(1, query.limit))));
                    channels.addAll(page);
                    Collections.sort(channels, GroupChannelListQuery.ORDER);
                    hasMore = remaining.size() > page.size();
                }
                if (resultHandler != null) {
                    resultHandler.onResult(page, null);
                }
            }
        });
    }

    /** Stops the updates; the collection loads nothing more. */
    public void dispose() {
        synchronized (LocalChatService.LOCK) {
            disposed = true;
        }
        SendBird.removeCollection(this);
    }

    /** Re-checks one channel after a change (called by SendBird with the connected user). */
    void onChannelEvent(final GroupChannel channel, String userId) {
        final int change;
        synchronized (LocalChatService.LOCK) {
            if (disposed) {
                return;
            }
            boolean held = channels.contains(channel);
            boolean matches = query.matches(channel, userId);
            if (held && matches) {
                change = 1;
            } else if (held) {
                channels.remove(channel);
                change = 2;
            } else if (matches && (!hasMore || (!channels.isEmpty()
                    && GroupChannelListQuery.ORDER.compare(channel, channels.get(channels.size() - 1)) < 0))) {
                // Within the loaded range; a later one comes with a later page.
                channels.add(channel);
                change = 0;
            } else {
                return;
            }
            Collections.sort(channels, GroupChannelListQuery.ORDER);
        }
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                GroupChannelCollectionHandler current = handler;
                if (current == null || disposed) {
                    return;
                }
                GroupChannelContext context = new GroupChannelContext();
                if (change == 0) {
                    current.onChannelsAdded(context, Collections.singletonList(channel));
                } else if (change == 1) {
                    current.onChannelsUpdated(context, Collections.singletonList(channel));
                } else {
                    current.onChannelsDeleted(context, Collections.singletonList(channel.getUrl()));
                }
            }
        });
    }
}
