/*
 * Loads pages of group channels for one params instance, either from the local cache that
 * ChannelSyncManager fills or straight from the API, and runs changelog requests through a
 * ChangeLogsRequest built from the same params. The constructor starts a sync when local caching
 * is on. load2 then polls the cache until it yields channels, the sync ends, the network drops or
 * a sync has to be started. loadFromCache2 sorts, filters and slices the cached channels by offset
 * and limit. dispose2 cancels the changelog request.
 */
package com.sendbird.android;

import android.util.Pair;

import com.sendbird.android.handler.ChangeLogsCallback;
import com.sendbird.android.handler.ChannelFilter;
import com.sendbird.android.handler.TokenProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class ChannelRepository {
    /**
     * Changelog request for these params; run by requestChangeLogs2 and cancelled by dispose2.
     */
    private final ChangeLogsRequest cache;
    private final ChangeLogsParams params;

    ChannelRepository(ChangeLogsParams params) {
        this.params = params;

        cache = new ChangeLogsRequest(GroupChannelChangeLogsParams.from(params));

        // Starts filling the local cache for these params up front, so load2 can read synced
        // channels from it.
        if (SendBird.isLocalCachingEnabled()) {
            ChannelSyncManager.INSTANCE.startSync(params);
        }
    }

    void dispose2() {
        com.sendbird.android.log.Logger.debug(">> ChannelRepository::dispose()");
        cache.cancel();
    }

    /**
     * Returns whether more channels may follow, together with the page that starts at offset. In
     * the API path the page comes from params.requestChannels and is stored in ChannelDataSource,
     * and params.hasNextPage gives hasMore.
     */
    Pair<Boolean, List<GroupChannel>> load2(int offset) throws SendBirdException, InterruptedException {
        if (SendBird.isLocalCachingEnabled()) {
            com.sendbird.android.log.Logger.debug(">> ChannelRepository::load() from cache");
            Pair<Boolean, List<GroupChannel>> result;
            int loopCount = 1;
            boolean shouldLoadNext;
            boolean hasMore;
            List<GroupChannel> channels;
            boolean isConnected;
            do {
                ChannelSyncManager manager = ChannelSyncManager.INSTANCE;
                boolean isSyncCompleted = manager.isSyncComplete();
                result = loadFromCache2(offset, isSyncCompleted);
                hasMore = result.first;
                channels = result.second;
                isConnected = SendBird.getConnectionManager().networkState.isConnected();
                // Poll again only while the sync is still running, this page came back empty and a
                // network is there to fill it; otherwise the current result is final.
                shouldLoadNext = !isSyncCompleted && channels.isEmpty() && isConnected;
                loopCount += 1;
                com.sendbird.android.log.Logger.debugf("++ loop count=%s, hasMore=%s, channelsSize=%s, isSyncCompleted=%s, networkConnected=%s, shouldLoadNext=%s",
                        loopCount, hasMore, channels.size(), isSyncCompleted, isConnected, shouldLoadNext);

                if (shouldLoadNext && !manager.isOrderRunning(params.getOrder())) {
                    // When ChannelSyncManager did not sync for this order, we should sync explicitly.
                    com.sendbird.android.log.Logger.debug("ChannelSyncManager is not running this order. Manually changing hasMore=true to let it load again.");
                    manager.startSync(params);
                    hasMore = true;
                    // Returning the empty page at once, with hasMore forced true, lets the caller
                    // load again after the new sync has stored channels, instead of polling a
                    // cache nothing is filling.
                    break;
                } else if (shouldLoadNext) {
                    // Waits half a second for the running sync to store more channels before
                    // reading the cache again.
                    Thread.sleep(500);
                }
            } while (shouldLoadNext);

            // Offline, the cache may lack channels the server holds, so hasMore is kept true and
            // callers try again later.
            hasMore = isConnected ? hasMore : true;

            return new Pair<>(hasMore, channels);
        } else {
            com.sendbird.android.log.Logger.debug(">> ChannelRepository::load() from API");
            List<GroupChannel> channels = params.requestChannels();

            ChannelDataSource.getInstance().upsert(channels);

            return new Pair<>(params.hasNextPage(), channels);
        }
    }

    /**
     * Takes every matching cached channel once the sync is complete, but only the URLs synced so
     * far for this order while it runs. It then returns up to limit of them from offset on. For
     * example, 25 synced channels, offset 20 and limit 10 give the 5 channels at indexes 20 to 24,
     * with hasMore false after the sync completes (5 is below 10) and true while it runs.
     */
    private Pair<Boolean, List<GroupChannel>> loadFromCache2(int offset, boolean isSyncCompleted) {
        com.sendbird.android.log.Logger.debugf(">> ChannelRepository::loadFromCache(). offset: %s, syncCompleted: %s", offset, isSyncCompleted);

        List<GroupChannel> syncedChannels;
        if (isSyncCompleted) {
            syncedChannels = ChannelDataSource.getInstance().getAllCachedGroupChannels(new ChannelFilter<GroupChannel>() {
                @Override
                public boolean accept(GroupChannel item) {
                    return matchesChannel(item);
                }

                public boolean matchesChannel(GroupChannel channel) {
                    return params.matches(channel);
                }
            });
        } else {
            Set<String> urls = ChannelSyncManager.INSTANCE.getSyncedUrls(params.getOrder());
            com.sendbird.android.log.Logger.debugf(">> syncedChannels : %s", urls);

            syncedChannels = ChannelDataSource.getInstance().getCachedChannels(urls, new ChannelFilter<GroupChannel>() {
                @Override
                public boolean accept(GroupChannel item) {
                    return matchesChannel(item);
                }

                public boolean matchesChannel(GroupChannel channel) {
                    return params.matches(channel);
                }
            });
        }

        com.sendbird.android.log.Logger.debugf("++ syncedChannels size: %s", syncedChannels.size());

        // Offset past the synced channels, e.g. 30 held but only 20 synced: empty page, and
        // hasMore stays true only while the sync is still running.
        if (offset > syncedChannels.size()) {
            return new Pair<>(!isSyncCompleted, Collections.<GroupChannel>emptyList());
        }

        // Sorting by the params' order and its sort direction keeps a caller-held count usable as
        // the offset of the next page.
        Collections.sort(syncedChannels, new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel c1, GroupChannel c2) {
                return GroupChannel.compareChannels(c1, c2, params.getOrder(), params.getOrder().getChannelSortOrder());
            }
        });

        int limit = params.getLimit();
        List<GroupChannel> result = new ArrayList<>();
        int loadedCount = 0;
        int i = offset;
        // offset after the last visited channel
        int nextOffset = offset;

        com.sendbird.android.log.Logger.debugf("++ current offset=%s, limit=%s", offset, limit);

        for (; i < syncedChannels.size(); i++) {
            GroupChannel channel = syncedChannels.get(i);

            // Repeats the filter applied when reading; a skipped channel still advances nextOffset
            // but does not count toward limit.
            if (params.matches(channel)) {
                result.add(channel);
                loadedCount++;
            } else {
                BaseMessage lastMessage = channel.getLastMessage();
                com.sendbird.android.log.Logger.debugf("__ skip lastMessage=%s", lastMessage != null ?
                        lastMessage.getMessage() : "last message is null");
            }

            nextOffset++;
            if (loadedCount >= limit) {
                break;
            }
        }

        // more may follow while the sync is still running or when the page was filled.
        boolean hasNext = result.size() >= limit || !isSyncCompleted;

        com.sendbird.android.log.Logger.debugf("++ offset=%s, results.size=%s, isSyncCompleted=%s, hasMore=%s", nextOffset, result.size(), isSyncCompleted, result.size() >= limit);

        return new Pair<>(hasNext, result);
    }

    /**
     * Runs the changelog request with the caller's token source; results and errors go to
     * callback.
     */
    void requestChangeLogs2(TokenProvider tokenProvider, ChangeLogsCallback callback) {
        com.sendbird.android.log.Logger.debug(">> ChannelRepository::requestChangeLogs()");
        cache.execute(tokenProvider, callback);
    }
}
