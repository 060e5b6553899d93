/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Which of the connected user's channels to list, and how many a page: by default 20 a page,
 * channels without messages left out, newest activity first.
 */
public class GroupChannelListQuery {

    /** How a user id filter combines its ids. */
    public enum QueryType {
        AND, OR
    }

    int limit = 20;
    boolean includeEmpty;
    List<String> userIdsIncludeFilter;
    QueryType queryType = QueryType.AND;

    GroupChannelListQuery() {
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    /**
     * Keeps the channels whose members include all ({@link QueryType#AND}, also when null) or
     * any ({@link QueryType#OR}) of {@code userIds}; a null list removes the filter.
     */
    public void setUserIdsIncludeFilter(List<String> userIds, QueryType queryType) {
        this.userIdsIncludeFilter = userIds == null ? null : new ArrayList<>(userIds);
        this.queryType = queryType == null ? QueryType.AND : queryType;
    }

    boolean matches(GroupChannel channel, String userId) {
        synchronized (LocalChatService.LOCK) {
            if (!channel.memberIds.contains(userId)) {
                return false;
            }
            if (!includeEmpty && channel.messages.isEmpty()) {
                return false;
            }
            if (userIdsIncludeFilter != null) {
                if (queryType == QueryType.OR) {
                    return !Collections.disjoint(channel.memberIds, userIdsIncludeFilter);
                }
                return channel.memberIds.containsAll(userIdsIncludeFilter);
            }
            return true;
        }
    }

    /** Newest last message (or creation, for empty channels) first. */
    static final Comparator<GroupChannel> ORDER = new Comparator<GroupChannel>() {
        @Override
        public int compare(GroupChannel a, GroupChannel b) {
            int byTime = Long.compare(b.getLastActivity(), a.getLastActivity());
            return byTime != 0 ? byTime : a.getUrl().compareTo(b.getUrl());
        }
    };

    /** The user's channels that match, in list order. */
    List<GroupChannel> allMatching(String userId) {
        List<GroupChannel> result = new ArrayList<>();
        for (GroupChannel channel : LocalChatService.getInstance().channelsOf(userId)) {
            if (matches(channel, userId)) {
                result.add(channel);
            }
        }
        Collections.sort(result, ORDER);
        return result;
    }
}
