/*
 * Keeps an in-memory map of channels keyed by channel URL and mirrors group channels into the
 * local channel table, while open channels live only in memory. JSON from the server enters
 * through upsertFromJson, which merges it into the cached object in applyChannel and then stores
 * the result through upsert. Every write path puts the channel into the map before any database
 * task runs, so in-memory lookups see the change even when the database step is skipped. Deletes,
 * cache clears and message-chunk resets keep the map, ChannelCacheManager and the table in step. A
 * single instance is shared through getInstance.
 */
package com.sendbird.android;

import android.text.TextUtils;

import com.sendbird.android.dao.ChannelTable;
import com.sendbird.android.filter.ChannelFilter;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ChannelDataSource extends DataSource {
    /**
     * Keyed by channel URL; putting a channel under a URL that is already present replaces the
     * earlier object, and null URLs cannot be stored.
     */
    private final ConcurrentHashMap<String, BaseChannel> channelMap = new ConcurrentHashMap<>();

    public static ChannelDataSource getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The JSON must have a channel_url string, or the log call below fails before anything is
     * cached.
     */
    BaseChannel upsertFromJson(BaseChannel.ChannelType type, JsonElement el, boolean dirty) {
        Logger.debug("type: %s, el: %s, dirty: %s", type, el.toString(), dirty);

        Logger.debug(">> ChannelDataSource::upsert() channel url=%s, dirty=%s", el.getAsJsonObject().get("channel_url").getAsString(), dirty);

        final BaseChannel channel = applyChannel(type, el, dirty);
        // applyChannel has already cached the object; upsert caches it again and writes it to the
        // table if it is a group channel.
        BaseChannel result = upsert(channel);

        return result;
    }

    BaseChannel upsert(final BaseChannel channel) {
        Logger.debug(">> ChannelDataSource::upsert() [%s]", channel.getUrl());
        cacheChannel(channel);
        // The extra runTask argument is the same channel the task returns.
        return channel.isGroupChannel() ? runTask(new DbTask<ChannelTable, BaseChannel>() {
            @Override
            public BaseChannel execute(ChannelTable db) {
                db.upsert((GroupChannel) channel);
                return channel;
            }
        }, channel) : channel;
    }

    /**
     * Caches every channel but writes only group channels to the table, in one batch, and skips
     * the task when there are none; the list passed in is returned as is.
     */
    List upsert(final List/*<BaseChannel>*/ pagedChannels) {
        Logger.debug("channels size: %s", pagedChannels.size());

        final List/*<GroupChannel>*/ channels = new ArrayList<>();
        for (Object o : pagedChannels) {
            BaseChannel pagedChannel = (BaseChannel) o;

            if (pagedChannel.isGroupChannel()) {
                channels.add((GroupChannel) pagedChannel);
            }
            cacheChannel(pagedChannel);
        }

        if (channels.size() > 0) {
            runTask(new DbTask<ChannelTable, Boolean>() {
                @Override
                public Boolean execute(ChannelTable db) {
                    return db.upsertAll(channels);
                }
            }, true);
        }

        return pagedChannels;
    }


    /**
     * Synchronized so that two payloads for the same URL cannot both miss the cache and create two
     * objects.
     */
    synchronized BaseChannel applyChannel(BaseChannel.ChannelType type, JsonElement el, boolean dirty) {
        String channelUrl = el.getAsJsonObject().get("channel_url").getAsString();
        Logger.debug(">> ChannelDataSource::apply() type=%s, el=%s, channel url=%s, dirty=%s", type, el.toString(), channelUrl, dirty);

        BaseChannel channel = getCachedChannel(channelUrl);
        if (type == BaseChannel.ChannelType.GROUP) {
            // group channel
            GroupChannel groupChannel = (GroupChannel) channel;

            if (groupChannel != null) {
                // A dirty payload never overwrites a clean cached channel; for example, cached
                // dirty=false with incoming dirty=true returns the cached object untouched, while
                // cached dirty=true with incoming dirty=false applies the JSON and marks it clean.
                if (dirty && !groupChannel.isDirty()) {
                    // do nothing here.
                    return channel;
                } else {
                    JsonObject obj = el.getAsJsonObject();
                    // For a clean ephemeral payload, the cached last message and unread counts are
                    // written into the incoming JSON first, so applyJson keeps those values; this
                    // changes the caller's JSON object.
                    if (obj.has("is_ephemeral") && obj.get("is_ephemeral").getAsBoolean() && !dirty) {
                        if (groupChannel.getLastMessage() != null) {
                            obj.add("last_message", groupChannel.getLastMessage().toJson());
                        }

                        obj.addProperty("unread_message_count", groupChannel.getUnreadMessageCount());
                        obj.addProperty("unread_mention_count", groupChannel.getUnreadMentionCount());
                    }

                    groupChannel.applyJson(obj);
                    groupChannel.setDirty(dirty);

                    return channel;
                }

            } else {
                // create new channel
                channel = new GroupChannel(el);
                cacheChannel(channel);
            }

        } else {
            // open channel
            if (channel != null) {
                if (dirty && !channel.isDirty()) {
                    // do nothing here.
                    return channel;
                } else {
                    channel.applyJson(el);
                    channel.setDirty(dirty);

                    return channel;
                }

            } else {
                // create new channel
                channel = new OpenChannel(el);
                cacheChannel(channel);
            }
        }

        return channel;
    }


    /**
     * Empties only the table; clearCache empties the in-memory map.
     */
    boolean clearDb() {
        Logger.info(">> ChannelDataSource::clearDb()");
        return runTask(new DbTask<ChannelTable, Boolean>() {
            @Override
            public Boolean execute(ChannelTable db) {
                db.clear();
                return true;
            }
        }, true, true);
    }

    void clearCache() {
        Logger.info(">> ChannelDataSource::clearCache()");
        channelMap.clear();
    }

    Integer delete(String channelUrl) {
        return delete(channelUrl, false);
    }

    /**
     * The table row is deleted only when the channel is found in memory and is a group channel; an
     * uncached URL returns 0 without any database call. ChannelCacheManager is cleared for the URL
     * in both modes.
     */
    Integer delete(String channelUrl, boolean keepMemoryCache) {
        Logger.debug(">> ChannelDataSource::delete() channel url=%s, keepMemCache=%s", channelUrl, keepMemoryCache);

        // With keepMemoryCache the channel is only read, so it stays in the map.
        BaseChannel channel = keepMemoryCache ? getCachedChannel(channelUrl) : channelMap.remove(channelUrl);
        ChannelCacheManager.getInstance().remove(channelUrl);

        if (channel instanceof GroupChannel) {
            return runTask(new DbTask<ChannelTable, Integer>() {
                @Override
                public Integer execute(ChannelTable db) {
                    return db.delete(channelUrl);
                }
            }, 0, false);
        }

        return 0;
    }

    /**
     * Removes every URL from the map whatever its type, then deletes the rows in one batch; an
     * empty list returns 0 without a task.
     */
    Integer delete(final List/*<String>*/ urls) {
        Logger.debug(">> ChannelDataSource::deleteAll() channel urls=%s", urls);

        for (Object url : urls) {
            channelMap.remove((String) url);
        }
        ChannelCacheManager.getInstance().removeAll(urls);

        if (!urls.isEmpty()) {
            return runTask(new DbTask<ChannelTable, Integer>() {
                @Override
                public Integer execute(ChannelTable db) {
                    return db.deleteAll(urls);
                }
            }, 0, false);
        }

        return 0;
    }

    /**
     * Returns a new list of the group channels in the map at this moment; open channels are left
     * out.
     */
    List getCachedGroupChannels() {
        List channels = new ArrayList();
        for (Object v : channelMap.values()) {
            BaseChannel channel = (BaseChannel) v;
            if (channel instanceof GroupChannel) {
                channels.add(channel);
            }
        }

        return channels;
    }

    /**
     * filter must not be null; the order of the result follows the map's iteration order, not any
     * sort.
     */
    List getAllCachedGroupChannels(ChannelFilter filter) {
        Logger.info(">> ChannelDataSource::getAllCachedGroupChannels()");
        List result = new ArrayList();

        for (Object v : channelMap.values()) {
            BaseChannel channel = (BaseChannel) v;

            if (channel instanceof GroupChannel) {
                GroupChannel groupChannel = (GroupChannel) channel;

                if (filter.accept(groupChannel)) {
                    result.add(groupChannel);
                }
            }
        }

        Logger.debug(">> ChannelDataSource::getCachedChannel(). result size: %s", result.size());
        return result;
    }

    /**
     * URLs that are not cached or not group channels are skipped; the result keeps the order of
     * urls, so a repeated URL appears twice if it passes the filter.
     */
    List getCachedChannels(Collection/*<String>*/ urls, ChannelFilter filter) {
        Logger.debug(">> ChannelDataSource::getCachedChannel(). urls: %s", urls.size());
        List result = new ArrayList();

        for (Object o : urls) {
            String url = (String) o;
            BaseChannel channel = channelMap.get(url);
            if (channel instanceof GroupChannel) {
                GroupChannel groupChannel = (GroupChannel) channel;
                if (filter.accept(groupChannel)) {
                    result.add(groupChannel);
                }
            }
        }

        Logger.debug(">> ChannelDataSource::getCachedChannel(). result size: %s", result.size());
        return result;
    }

    BaseChannel getCachedChannel(String url) {
        return channelMap.get(url);
    }

    @Override
    ChannelTable getDb() {
        return DatabaseManager.getInstance().getChannelTable();
    }

    boolean hasCachedChannel(String channelUrl) {
        // Null or empty URLs return false here, since a concurrent map rejects a null key.
        if (TextUtils.isEmpty(channelUrl)) {
            return false;
        }

        return channelMap.containsKey(channelUrl);
    }

    /**
     * Fills the map from the table; a stored channel replaces any cached object with the same URL.
     */
    void loadAll() {
        Logger.info(">> ChannelDataSource::loadAll()");
        runTask(new DbTask<ChannelTable, Void>() {
            @Override
            public Void execute(ChannelTable db) {
                List<GroupChannel> result = db.getAll();

                for (GroupChannel channel : result) {
                    cacheChannel(channel);
                }

                Logger.info("load all channel finished()");
                return null;
            }
        }, null);
    }

    /**
     * channel.getUrl() must be non-null, since it is the map key.
     */
    void cacheChannel(BaseChannel channel) {
        Logger.debug("channel: %s, instance: %s", channel.getUrl(), channel.getInstanceId());
        channelMap.put(channel.getUrl(), channel); // cache channel
    }

    /**
     * Resets the chunk of every cached group channel, hands the same list to ChannelRepository,
     * then writes it back through upsert.
     */
    void resetAllMessageChunks() {
        Logger.info(">> ChannelDataSource::resetAllMessageChunk()");

        List channels = new ArrayList();
        for (Object v : channelMap.values()) {
            BaseChannel b = (BaseChannel) v;
            if (!(b instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) b;
            groupChannel.resetMessageChunk();
            channels.add(groupChannel);
        }
        ChannelRepository.INSTANCE.reset(channels);
        upsert(channels);
    }

    /**
     * URLs that are not cached or not group channels are skipped silently.
     */
    void resetMessageChunks(List/*<String>*/ channelUrls) {
        Logger.debug(">> ChannelDataSource::resetMessageChunk(). channels size: %s", channelUrls.size());

        List/*<GroupChannel>*/ channels = new ArrayList<>();
        for (Object o : channelUrls) {
            String channelUrl = (String) o;
            BaseChannel b = channelMap.get(channelUrl);
            if (!(b instanceof GroupChannel)) {
                continue;
            }

            GroupChannel channel = (GroupChannel) b;
            channel.resetMessageChunk();
            channels.add(channel);
        }

        ChannelRepository.INSTANCE.reset(channels);
        upsert(channels);
    }

    /**
     * Same flow as upsert but calls the table's update; open channels are only cached.
     */
    BaseChannel update(final BaseChannel channel) {
        Logger.debug(">> ChannelDataSource::update() [%s]", channel.getUrl());

        cacheChannel(channel);
        return channel instanceof GroupChannel ? runTask(new DbTask<ChannelTable, BaseChannel>() {
            @Override
            public BaseChannel execute(ChannelTable db) {
                db.update((GroupChannel) channel);
                return channel;
            }
        }, channel) : channel;
    }

    /**
     * All channels are cached first; when the SDK is not initialized the method returns false
     * without touching the table. Unlike upsert, the whole list goes to upsertAll without
     * filtering out open channels.
     */
    boolean updateChannels(final List channels) {
        Logger.debug(">> ChannelDataSource::updateChannels(). size: %s", channels.size());

        for (Object o : channels) {
            BaseChannel c = (BaseChannel) o;
            cacheChannel(c);
        }

        if (!SendBird.isInitialized()) {
            return false;
        }

        return runTask(new DbTask<ChannelTable, Boolean>() {
            @Override
            public Boolean execute(ChannelTable db) {
                return db.upsertAll(channels);
            }
        }, false);
    }

    private ChannelDataSource() {
    }

    /**
     * Holder class so the instance is built on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final ChannelDataSource instance = new ChannelDataSource();
    }
}
