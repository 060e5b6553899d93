/*
 * Keeps a sorted set of group channels for one params instance and reports its changes to a
 * CollectionHandler on the main thread. loadMore pages channels in from ChannelRepository on a
 * background executor. Changelog results and channel update or delete events are sorted into
 * added, updated and deleted lists before they are reported. channelSet is the shared state,
 * changed inside synchronized blocks. Each loaded page feeds the changelog base timestamp, and the
 * stored token drives later changelog requests. An incoming channel joins, stays or leaves
 * depending on whether it matches params and, while more pages remain, whether it sorts at or
 * before the oldest loaded channel.
 */
package com.sendbird.android;

import android.util.Pair;

import com.sendbird.android.handler.ChangeEvent;
import com.sendbird.android.handler.ChangeLogsCallback;
import com.sendbird.android.handler.ChangeSource;
import com.sendbird.android.handler.CollectionHandler;
import com.sendbird.android.handler.ResultCallback;
import com.sendbird.android.handler.TokenProvider;
import com.sendbird.android.log.Logger;
import com.sendbird.android.util.MaxTimestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class GroupChannelCollection extends BaseChannelCollection {
    public static class Builder {
        private CollectionHandler handler;
        private final ChangeLogsParams params;

        /**
         * Constructor of GroupChannelCollection.Builder using the given params.
         *
         * @param params A params instance
         */
        public Builder(ChangeLogsParams params) {
            this.params = params;
        }

        /**
         *  Constructor of GroupChannelCollection.Builder with default params.
         */
        public Builder() {
            this(GroupChannel.createDefaultParams());
        }

        /**
         *  Builds {@link GroupChannelCollection} by configuring params and handler.
         *
         * @return Configured {@link GroupChannelCollection}
         */
        public GroupChannelCollection build() {
            GroupChannelCollection collection = new GroupChannelCollection(params.copy());
            collection.setHandler(handler);
            return collection;
        }

        /**
         *  Assigns handler to handle event.
         *
         * @param handler Handler to handle channel list event.
         * @return  Builder instance
         */
        public Builder setHandler(CollectionHandler handler) {
            this.handler = handler;
            return this;
        }
    }

    /**
     * One batch of channel changes from a single source, split into added, updated and deleted
     * lists that dispatchChanges reports in that order.
     */
    private static class ChangeSet {
        private final ChangeEvent source;
        private final List<GroupChannel> addedChannels;
        private final List<GroupChannel> updatedChannels;
        private List<GroupChannel> deletedChannels;

        private ChangeSet(ChangeSource source) {
            this.source = new ChangeEvent(source);
            this.addedChannels = new ArrayList<>();
            this.updatedChannels = new ArrayList<>();
            this.deletedChannels = new ArrayList<>();
        }

        private ChangeSet(ChangeSource source, List<GroupChannel> addedChannels, List<GroupChannel> updatedChannels, List<GroupChannel> deletedChannels) {
            this.source = new ChangeEvent(source);
            this.addedChannels = addedChannels;
            this.updatedChannels = updatedChannels;
            this.deletedChannels = deletedChannels;
        }

        private List<GroupChannel> getAddedChannels() {
            return addedChannels;
        }

        private ChangeEvent getSource() {
            return source;
        }

        private List<String> getDeletedUrls() {
            List<String> urls = new ArrayList<>();
            for (GroupChannel channel : deletedChannels) {
                urls.add(channel.getUrl());
            }
            return urls;
        }

        private List<GroupChannel> getDeletedChannels() {
            return deletedChannels;
        }

        private List<GroupChannel> getUpdatedChannels() {
            return updatedChannels;
        }

        private boolean hasChanges() {
            return !addedChannels.isEmpty() || !updatedChannels.isEmpty() || !deletedChannels.isEmpty();
        }

        /**
         * Merges through a HashSet so a channel already listed as deleted is not listed twice; the
         * merged list keeps whatever order the set yields.
         */
        private void addDeletedChannels(List<GroupChannel> deletedChannels) {
            if (deletedChannels.isEmpty()) {
                return;
            }

            Set<GroupChannel> set = new HashSet<>(this.deletedChannels);
            set.addAll(deletedChannels);
            this.deletedChannels = new ArrayList<>(set);
        }
    }

    /**
     * Preferences key read by updateChangelogBaseTimestamp when a loaded page is empty.
     */
    private static final String KEY_CHANGELOG_BASE_TS = "KEY_CHANGELOG_BASE_TS";

    private CollectionHandler handler;
    /**
     * Executor for loadMore's background work; dispose cancels and shuts it down.
     */
    private final CancelableExecutorService logExecutor = CancelableExecutorService.Companion.create("gcc-w");
    /**
     * Changelog token. It starts empty, is replaced by each changelog result and is set to null by
     * clearToken; loadMore requests changelogs whenever it is null or empty.
     */
    final AtomicReference<String> changelogToken = new AtomicReference<>("");
    /**
     * Default timestamp handed to the changelog request, fed from the first channel of each loaded
     * page.
     */
    private final MaxTimestamp changelogBaseTimestamp = new MaxTimestamp(0);
    private final ChannelRepository repository;
    private final ChangeLogsParams params;

    /**
     * Channels currently held; sorted only on read by channelComparator, and modified only inside
     * synchronized (channelSet) blocks.
     */
    private final HashSet<GroupChannel> channelSet = new HashSet<>();

    private final Comparator<GroupChannel> channelComparator = new Comparator<GroupChannel>() {
        @Override
        public int compare(GroupChannel o1, GroupChannel o2) {
            return GroupChannel.compareChannels(o1, o2, params.getOrder(), params.getOrder().getChannelSortOrder());
        }
    };

    /**
     * Starts true so the first loadMore runs; set from each repository result and cleared by
     * dispose.
     */
    private final AtomicBoolean hasMoreFlag = new AtomicBoolean(true);
    /**
     * Set when a load reported more pages but returned no channels; checkChanges2 consumes it to
     * load again.
     */
    private final AtomicBoolean needMoreFlag = new AtomicBoolean();

    private GroupChannelCollection(ChangeLogsParams params) {
        this.params = params;
        repository = new ChannelRepository(params);

        initHandlers();
        setState(CollectionState.INITIALIZED);
    }

    /**
     * True when there is no baseline, when no pages remain (so the set covers the whole list), or
     * when the channel sorts at or before the oldest loaded channel. A channel sorting after it
     * belongs to a page not yet loaded.
     */
    private boolean shouldAdd(GroupChannel channel, GroupChannel baseChannel) {
        Logger.debugf("baseChannel=%s,\nhasMore=%s,\ncompareTo=%s,\norder=%s",
                baseChannel, hasMore(), GroupChannel.compareChannels(channel, baseChannel, params.getOrder(), params.getOrder().getChannelSortOrder()), params.getOrder());
        return baseChannel == null ||
                !hasMore() ||
                GroupChannel.compareChannels(channel, baseChannel, params.getOrder(), params.getOrder().getChannelSortOrder()) <= 0;
    }

    /**
     * Decides how the given channel changes this collection, compared with the oldest loaded {@code baseChannel}.
     */
    private UpdateAction calculateUpdateAction2(GroupChannel channel, GroupChannel baseChannel) {
        Logger.debugf("++ calculateUpdateAction(). channel: %s, baseChannel: %s", channel.getUrl(), baseChannel == null ? null : baseChannel.getUrl());
        boolean channelShouldBelongThisCollection = params.matches(channel);

        // Before anything is loaded, membership alone decides: a matching channel is added and
        // anything else ignored.
        if (channelSet.isEmpty() || baseChannel == null) {
            if (channelShouldBelongThisCollection) {
                return UpdateAction.ADD;
            } else {
                return UpdateAction.NONE;
            }
        }

        boolean contains = channelSet.contains(channel);
        Logger.debugf("++ contains = %s, belongsTo = %s", contains, channelShouldBelongThisCollection);

        // A matching channel inside the loaded range is updated if held and added if not. One that
        // no longer matches, or now sorts past the oldest loaded channel while more pages remain,
        // is deleted if held.
        if (channelShouldBelongThisCollection && shouldAdd(channel, baseChannel)) {
            if (contains) {
                return UpdateAction.UPDATE;
            } else {
                return UpdateAction.ADD;
            }
        } else {
            if (contains) {
                return UpdateAction.DELETE;
            } else {
                return UpdateAction.NONE;
            }
        }
    }

    /**
     * Returns an empty list once the collection is inactive, otherwise a sorted copy taken under
     * the channelSet lock, so sorting it or changing it leaves the held set untouched.
     */
    public List<GroupChannel> getChannels2() {
        if (!isActive()) {
            return Collections.emptyList();
        }

        ArrayList<GroupChannel> channels;
        synchronized (channelSet) {
            channels = new ArrayList<>(channelSet);
        }
        Collections.sort(channels, channelComparator);
        return channels;
    }

    public boolean hasMore() {
        if (!isActive()) {
            return false;
        }

        return this.hasMoreFlag.get();
    }

    /**
     * Loads on the executor and reports, on the main thread, only channels that were not already
     * held. When nothing more can be loaded or the collection is inactive, the callback gets an
     * empty list instead, or error 800600 if inactive.
     */
    public void loadMore(final ResultCallback callback) {
        Logger.debug(">> GroupChannelCollection::loadMore()");
        if (hasMore() && isActive()) {
            logExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    final List<GroupChannel> filtered = new ArrayList<>();
                    List<GroupChannel> loaded = filtered;
                    SendBirdException error = null;
                    try {
                        Pair<Boolean, List<GroupChannel>> result;
                        refreshLocalState();
                        // hasMoreFlag is read again after refreshLocalState rather than relying on
                        // the check made before submitting; if it is false, the finally block
                        // posts an empty list.
                        if (!hasMoreFlag.get()) {
                            loaded = Collections.emptyList();
                            return;
                        }

                        Logger.debugf(">> GroupChannelCollection::loadMore() hasMore=%s", hasMoreFlag.get());

                        // Keeps loading while more pages are reported, no new channel has turned
                        // up and the network is connected, so one call skips past pages made only
                        // of channels already held.
                        do {
                            // The held count serves as the offset, so each call asks for channels
                            // past those already loaded.
                            result = repository.load2(channelSet.size());
                            hasMoreFlag.set(result.first);

                            final List<GroupChannel> channels = result.second;
                            for (GroupChannel channel : channels) {
                                // Checked before addChannels runs below, so channels that were
                                // already held are stored again but kept out of the callback's
                                // list.
                                if (!channelSet.contains(channel)) {
                                    filtered.add(channel);
                                }
                            }

                            updateChangelogBaseTimestamp(channels);
                            if (!channels.isEmpty()) {
                                addChannels(channels);
                            }

                            Logger.debugf("++ load next result hasMore=%s, result size=%s, filteredSize=%s, limit=%s",
                                    hasMoreFlag, channels.size(), filtered.size(), params.getLimit());

                            // A load that reports more pages yet returns nothing leaves this set
                            // for the next checkChanges2.
                            needMoreFlag.set(hasMoreFlag.get() && channels.isEmpty());
                        } while (hasMoreFlag.get() && filtered.isEmpty() && SendBird.getConnectionManager().networkState.isConnected());

                        String token = changelogToken.get();

                        // Changelogs are requested after the first successful load, and again
                        // whenever clearToken has set the token to null.
                        if (token == null || token.isEmpty()) {
                            requestChangeLogs3();
                        }
                    } catch (final Exception e) {
                        error = new SendBirdException(e);
                    } finally {
                        // loaded still refers to filtered unless the early return replaced it, so
                        // the callback sees every new channel from all loop passes.
                        final List<GroupChannel> resultChannels = loaded;
                        final SendBirdException resultError = error;
                        SendBird.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    if (resultError != null) {
                                        callback.onResult(null, resultError);
                                    } else {
                                        callback.onResult(resultChannels, null);
                                    }
                                }

                                if (resultError == null) {
                                    onChangesNotified();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            SendBird.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        if (!isActive()) {
                            callback.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                        } else {
                            callback.onResult(new ArrayList<GroupChannel>(), null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the held channels, sorted, through ChannelRepository2, then asks the repository for
     * changelogs with a token provider backed by changelogToken and changelogBaseTimestamp.
     */
    void requestChangeLogs3() {
        Logger.debug("++ GroupChannelCollection::requestChangeLogs()");

        List<GroupChannel> channels = new ArrayList<>(channelSet);
        if (!channels.isEmpty()) {
            Collections.sort(channels, channelComparator);
            ChannelRepository2.instance.upsertChannels(channels);
        }

        repository.requestChangeLogs2(new TokenProvider() {
            @Override
            public long getDefaultTimestamp() {
                long updated = changelogBaseTimestamp.getValue();
                Logger.debugf(">> GroupChannelCollection::getDefaultTimestamp() ts=%s", updated);
                return updated;
            }

            @Override
            public String getToken() {
                return changelogToken.get();
            }

            @Override
            public void clearToken() {
                changelogToken.set(null);
            }
        }, new ChangeLogsCallback() {
            @Override
            public void onChangelogs(List<GroupChannel> updatedChannels, List<String> deletedChannelUrls, String token, boolean hasMore) {
                Logger.debugf("++ updatedChannels size=%s, deletedChannelUrls size=%s, token=%s", updatedChannels.size(), deletedChannelUrls.size(), token);
                // The new token is kept before the changes are applied, so the next request
                // continues from this result.
                changelogToken.set(token);

                // Updated channels are classified against the held set, while deleted URLs are
                // removed separately and merged into the same change set so the handler gets one
                // dispatch.
                ChangeSet changeSet = buildChangeSet(ChangeSource.CHANNEL_CHANGELOG, updatedChannels);
                List<GroupChannel> deletedChannels = deleteChannels(deletedChannelUrls);
                changeSet.addDeletedChannels(deletedChannels);
                dispatchChanges(changeSet);
            }

            @Override
            public void onError(SendBirdException e) {

            }
        });
    }

    /**
     * Classifies each channel against the oldest held channel, applies the adds, updates and
     * removals to channelSet, and returns them as one ChangeSet. For example, with the held
     * channels ending at X and more pages left, a matching unheld channel sorting after X is
     * ignored, while one sorting before X is added.
     */
    private ChangeSet buildChangeSet(ChangeSource source, List<GroupChannel> channels) {
        Logger.debugf("source: %s, channels: %s", source, channels.size());
        List<GroupChannel> added = new ArrayList<>();
        List<GroupChannel> updated = new ArrayList<>();
        List<GroupChannel> deleted = new ArrayList<>();

        if (channels.size() > 0) {
            // Taken once, so every channel in the batch is compared with the same baseline even
            // after earlier ones are added.
            GroupChannel oldestChannel = getOldestChannel2();
            for (GroupChannel channel : channels) {
                UpdateAction action = calculateUpdateAction2(channel, oldestChannel);

                switch (action) {
                    case ADD:
                        added.add(channel);
                        break;
                    case UPDATE:
                        updated.add(channel);
                        break;
                    case DELETE:
                        deleted.add(channel);
                        break;
                }
            }

            addChannels(added);
            updateChannels(updated);

            removeChannels(deleted);
            return new ChangeSet(source, added, updated, deleted);
        } else {
            return new ChangeSet(source);
        }
    }

    public void setHandler(CollectionHandler handler) {
        // A disposed collection keeps no handler, so a handler set afterwards is refused.
        if (isDisposed()) {
            Logger.warn("GroupChannelCollectionHandler is not set because collection has been disposed");
            return;
        }

        this.handler = handler;
    }

    @Override
    public void dispose() {
        // After this, hasMoreFlag is false and handler is null, so pending main-thread dispatches
        // return without calling a handler.
        synchronized (lock) {
            Logger.info(">> GroupChannelCollection::dispose()");
            super.dispose();

            logExecutor.cancel(true);
            logExecutor.shutdown();

            repository.dispose2();
            hasMoreFlag.set(false);
            this.handler = null;
        }
    }

    @Override
    protected void onChangelogNeeded() {
        checkChanges2();
    }

    private void checkChanges2() {
        Logger.debugf("++ GroupChannelCollection::checkChanges(). needMore: %s", needMoreFlag.get());

        if (needMoreFlag.getAndSet(false)) {
            // The last load returned nothing while more pages were expected, so load the next page now.
            loadMore(new ResultCallback() {
                @Override
                public void onResult(List<GroupChannel> channels, SendBirdException e) {
                    // Forwards only a successful result; on error channels is null and nothing is
                    // reported.
                    if (channels != null && handler != null) {
                        handler.onChannelsAdded(new ChangeEvent(ChangeSource.CHANNEL_CHANGELOG), channels);
                    }
                }
            });
        }

        // Changelogs are requested on every call, whether or not a load was started; that load
        // runs on the executor and may finish after this request is made.
        requestChangeLogs3();
    }

    @Override
    protected void onChannelUpdated2(ChangeSource source, GroupChannel channel) {
        Logger.info(">> GroupChannelCollection::onChannelUpdated() source : %s", source);
        ChangeSet changes = buildChangeSet(source, Collections.singletonList(channel));
        dispatchChanges(changes);
    }

    @Override
    protected void onChannelsUpdated2(ChangeSource source, List<GroupChannel> channels) {
        Logger.info(">> GroupChannelCollection::onChannelsUpdated() source : %s", source);
        ChangeSet changes = buildChangeSet(source, channels);
        dispatchChanges(changes);
    }

    @Override
    protected void onChannelDeleted2(ChangeSource source, GroupChannel channel) {
        Logger.info(">> GroupChannelCollection::onChannelDeleted() source : %s", source);

        // Notifies only when the channel was actually held, so deletions of unheld channels stay
        // silent.
        if (removeChannels(Collections.singletonList(channel))) {
            notifyDeleted(new ChangeEvent(source), Collections.singletonList(channel.getUrl()));
            onChangesNotified();
        }
    }

    @Override
    protected void onChannelDeletedByUrl(ChangeSource source, String channelUrl) {
        GroupChannel deleted = null;

        // traverse the channel set to find channel object by the url
        synchronized (channelSet) {
            for (GroupChannel c : channelSet) {
                if (c.getUrl().equals(channelUrl)) {
                    deleted = c;
                    break;
                }
            }
        }

        if (deleted != null) {
            // only channels held by this collection are deleted
            onChannelDeleted2(source, deleted);
        }
    }

    private void addChannels(List<GroupChannel> channelListToAdd) {
        Logger.debugf("adding channels: %s", channelListToAdd.size());
        if (channelListToAdd.isEmpty()) {
            return;
        }

        // synchronized block to change channelSet.
        synchronized (channelSet) {
            // HashSet.addAll keeps an existing equal element, so the old objects are removed first
            // to let the newly loaded objects replace them.
            channelSet.removeAll(channelListToAdd);
            channelSet.addAll(channelListToAdd);
        }

        ChannelRepository2.instance.upsertChannels(channelListToAdd);
    }

    private void updateChannels(List<GroupChannel> channelListToUpdate) {
        Logger.debugf("updating channels: %s", channelListToUpdate.size());
        if (channelListToUpdate.isEmpty()) {
            return;
        }

        synchronized (channelSet) {
            // The list is added back only if removeAll found at least one of its channels held; a
            // batch of wholly unheld channels leaves the set unchanged.
            if (channelSet.removeAll(channelListToUpdate)) {
                channelSet.addAll(channelListToUpdate);
            }
        }
    }

    /**
     * Deletes each channel from ChannelRepository2 and from the held set; the result is true only
     * if the set changed, which onChannelDeleted2 uses to decide whether to notify.
     */
    private boolean removeChannels(List<GroupChannel> channelsToRemove) {
        Logger.debugf("deleting channels: %s", channelsToRemove.size());
        if (channelsToRemove.isEmpty()) {
            return false;
        }

        for (GroupChannel channel : channelsToRemove) {
            ChannelRepository2.instance.deleteChannel(channel.getUrl());
        }

        synchronized (channelSet) {
            return channelSet.removeAll(channelsToRemove);
        }
    }

    /**
     * Deletes the URLs from ChannelRepository2 in any case, but removes and returns only the held
     * channels with those URLs; an empty list means none were held.
     */
    private List<GroupChannel> deleteChannels(List<String> urlList) {
        Logger.debugf("deleting channels: %s", urlList.size());
        if (urlList.isEmpty()) {
            return Collections.emptyList();
        }

        ChannelRepository2.instance.deleteChannels(urlList);

        synchronized (channelSet) {
            List<GroupChannel> deletedChannelList = new ArrayList<>();
            for (GroupChannel channel : channelSet) {
                if (urlList.contains(channel.getUrl())) {
                    deletedChannelList.add(channel);
                }
            }
            if (!deletedChannelList.isEmpty()) {
                channelSet.removeAll(deletedChannelList);
                return deletedChannelList;
            }
        }
        return Collections.emptyList();
    }

    private void notifyDeleted(ChangeEvent source, List<String> urlList) {
        if (isActive() && null != handler) {
            handler.onChannelsDeleted(source, urlList);
        }
    }

    /**
     * Returns null when nothing is held; otherwise it passes a copy, because findOldestChannel
     * sorts its argument in place and takes the last element.
     */
    private GroupChannel getOldestChannel2() {
        Logger.debug("getOldestChannel()");

        if (channelSet.isEmpty()) {
            return null;
        } else {
            List<GroupChannel> channelList = new ArrayList<>(channelSet);
            return findOldestChannel(channelList);
        }
    }

    private GroupChannel findOldestChannel(List<GroupChannel> channelSet) {
        Logger.debugf("getOldestChannel(). channels: %s", channelSet.size());

        if (channelSet.isEmpty()) {
            return null;
        } else {
            Collections.sort(channelSet, channelComparator);

            GroupChannel oldestChannel = channelSet.get(channelSet.size() - 1);
            Logger.debugf("oldest channel: %s", oldestChannel.getUrl());
            return oldestChannel;
        }
    }

    /**
     * Feeds the changelog base timestamp from the first channel of a loaded page. Under
     * LATEST_LAST_MESSAGE order it uses that channel's last message creation time when a last
     * message exists, otherwise the channel's creation time. An empty page falls back to the
     * stored preference value, which is skipped when zero.
     */
    private void updateChangelogBaseTimestamp(List<GroupChannel> channels) {
        if (!channels.isEmpty()) {
            GroupChannel channel = channels.get(0);

            if (this.params.getOrder() == ChangeLogsParams.ChannelListOrder.LATEST_LAST_MESSAGE) {
                BaseMessage lastMessage = channel.getLastMessage();
                if (lastMessage != null) {
                    Logger.debugf("===== last message=%s, createdAt=%s", lastMessage.getMessage(), lastMessage.getCreatedAt());
                    changelogBaseTimestamp.update(lastMessage.getCreatedAt());
                    return;
                }
            }

            changelogBaseTimestamp.update(channel.getCreatedAt());
        } else {
            long storedTs = LocalCachePrefs.getLong(KEY_CHANGELOG_BASE_TS);
            Logger.debugf("changelogBaseTs=%s", storedTs);
            if (storedTs != 0) {
                changelogBaseTimestamp.update(storedTs);
            }
        }
    }

    private void dispatchChanges(final ChangeSet changes) {
        if (isActive() && null != this.handler) {
            SendBird.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // handler is read again on the main thread because dispose may have cleared it
                    // after the check above.
                    CollectionHandler currentHandler = handler;
                    if (currentHandler == null) {
                        return;
                    }

                    if (changes.getAddedChannels().size() > 0) {
                        Logger.info("notify added: [%s] %s", changes.getSource().getSourceName(), changes.getAddedChannels().size());
                        currentHandler.onChannelsAdded(changes.getSource(), changes.getAddedChannels());
                    }

                    if (changes.getUpdatedChannels().size() > 0) {
                        Logger.info("notify updated: [%s] %s", changes.getSource().getSourceName(), changes.getUpdatedChannels().size());
                        currentHandler.onChannelsUpdated(changes.getSource(), changes.getUpdatedChannels());
                    }

                    if (changes.getDeletedChannels().size() > 0) {
                        Logger.info("notify deleted: [%s] %s", changes.getSource().getSourceName(), changes.getDeletedUrls().size());
                        notifyDeleted(changes.getSource(), changes.getDeletedUrls());
                    }

                    if (changes.hasChanges()) {
                        onChangesNotified();
                    }
                }
            });
        }
    }

    private void onChangesNotified() {
    }
}
