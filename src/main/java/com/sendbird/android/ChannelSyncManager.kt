/*
 * Syncs the user's group channel lists, one list per ChannelListOrder, and saves its progress in
 * LocalCachePrefs so a sync can resume later. An order is registered by startSync. After that,
 * syncChannels runs two things for each registered order: a background task that pages through the
 * channel query and upserts the channels, and a change-logs request. Each order keeps its own
 * query token, change-logs token and set of synced URLs. When a paging task runs out of pages,
 * markSyncCompleted sets the shared "complete" flag. From then on, syncChannels sends only
 * change-logs requests, for the recorded order, using the shared token and timestamp. dispose
 * clears the in-memory state but leaves the saved prefs in place.
 */
package com.sendbird.android

import com.sendbird.android.ChangeLogsParams.ChannelListOrder
import com.sendbird.android.log.Logger
import handlers.ChangeLogsHandler
import handlers.ChangeLogsSource
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlin.math.max
import utils.ExecutorPool

object ChannelSyncManager {

    /**
     * Holds one cloned query per order. Only the first startSync for an order stores one.
     */
    private val queries = ConcurrentHashMap<ChannelListOrder, ChangeLogsParams>()

    /**
     * Holds the URL sets per order. updateSyncedUrls ignores any order that has no entry here, so
     * an order must be registered by startSync, or restored in init, before its URLs are tracked.
     */
    private val syncedUrlsByOrder = ConcurrentHashMap<ChannelListOrder, MutableSet<String>>()
    private var syncInProgress = false
    /**
     * The smallest page limit cloneQuery allows. A query limit of 20 becomes 40, and a limit of
     * 100 stays 100.
     */
    private var pageSize = 40
    /**
     * Keeps the executors so that dispose can call shutdownNow on them.
     */
    private val syncExecutors = mutableListOf<ExecutorService>()
    /**
     * Uses a synchronized list because syncChannels adds to it while sync tasks remove from it on
     * executor threads.
     */
    private val runningOrders: MutableList<ChannelListOrder> = Collections.synchronizedList(mutableListOf())

    init {
        // Loads the saved URL sets before any other member uses syncedUrlsByOrder.
        restoreSyncedUrls()
    }

    //region : get/set
    private fun storeChangeLogsToken(order: ChannelListOrder, token: String) {
        LocalCachePrefs.putString(changeLogsSyncTokenKey(order), token)
    }

    private fun saveLastChangeLogsToken(token: String) {
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", token)
    }

    private fun saveQueryToken(order: ChannelListOrder, token: String) {
        LocalCachePrefs.putString(queryTokenKey(order), token)
    }

    /**
     * Copies this order's change-logs token to the shared key, records the order and the sync
     * timestamp, and deletes the three saved URL lists. The in-memory sets are left as they are.
     */
    private fun markSyncCompleted(order: ChannelListOrder) {
        Logger.log(">> ChannelSyncManager::setSyncCompleted() order=$order")

        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        // The order's change logs token becomes the shared one once the sync is done
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", getChangeLogsToken(order))
        LocalCachePrefs.putInt("KEY_FASTEST_COMPLETED_ORDER", order.value)
        LocalCachePrefs.putLong(
            "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS",
            ConnectionState.getInstance().getSyncTimestamp()
        )

        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
    }

    /**
     * Synchronized so that change-logs callbacks and paging tasks do not edit a set at the same
     * moment. For example, with the set {a, b}, inserting c and deleting a leaves {b, c}, which is
     * saved as a comma-joined string.
     */
    @Synchronized
    private fun updateSyncedUrls(
        order: ChannelListOrder,
        insertedChannels: List<GroupChannel>,
        deletedUrls: List<String>?
    ) {
        Logger.log("order : $order, added : ${insertedChannels.size}, deleted : ${deletedUrls?.size ?: -1}")

        val set = syncedUrlsByOrder[order] ?: return

        insertedChannels.forEach {
            set.add(it.url)
        }
        deletedUrls?.takeIf { it.isNotEmpty() }?.let {
            set.removeAll(it)
        }

        LocalCachePrefs.putString(syncedUrlsKey(order), CollectionUtils.joinComma(set))
    }

    /**
     * Starts from the first-connected time. If a channel is stored for the order,
     * LATEST_LAST_MESSAGE uses that channel's last-message time (or its creation time if it has no
     * last message), and CHRONOLOGICAL uses its creation time.
     */
    private fun computeTimestamp(order: ChannelListOrder): Long {
        var timestamp = ConnectionState.getFirstConnectedAt()
        val latest = DatabaseManager.getDb().getChannelDao().getLatestChannel(order)
        if (latest == null) {
            Logger.log("__ changeLogs default timestamp(firstConnectedAt)=$timestamp")
            return timestamp
        }

        // The newest locally stored channel for this order gives the starting point
        when (order) {
            ChannelListOrder.LATEST_LAST_MESSAGE -> {
                timestamp = latest.lastMessage?.createdAt ?: latest.createdAt
            }

            ChannelListOrder.CHRONOLOGICAL -> {
                timestamp = latest.createdAt
            }

            else -> {
                // Long.MAX_VALUE is replaced by the current time only on this branch. The early
                // return above, used when no channel is stored, returns the value unchanged.
                if (timestamp == Long.MAX_VALUE) {
                    timestamp = System.currentTimeMillis()
                }
            }
        }

        Logger.log("__ changeLogs default timestamp=$timestamp")
        return timestamp
    }

    private fun getFastestCompletedOrder(): ChannelListOrder? {
        // A stored -1 means no order has completed yet.
        val order = LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1)
        return if (order == -1) null else ChannelListOrder.from(order)
    }

    private fun getChangeLogsToken(order: ChannelListOrder): String {
        return LocalCachePrefs.getString(changeLogsSyncTokenKey(order))
    }

    private fun getLastChangeLogsToken(): String {
        return LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
    }

    private fun getQueryToken(order: ChannelListOrder): String? {
        return LocalCachePrefs.getString(queryTokenKey(order))
    }

    private fun getLastSyncTimestamp(): Long? {
        // A stored -1 means no timestamp has been saved, and it is returned as null.
        return LocalCachePrefs.getLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", -1).takeIf { it != -1L }
    }

    /**
     * Restores the three saved comma-joined lists. An empty string is skipped, so no set ever gets
     * a single "" entry. Any other order has no set until startSync adds one.
     */
    private fun restoreSyncedUrls() {
        val lastSyncedUrls =
            LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        if (lastSyncedUrls.isNotEmpty()) {
            val lastSyncedUrlArray = lastSyncedUrls.split(",")
            Logger.log("last message : ${lastSyncedUrlArray.joinToString(prefix = "[", postfix = "]")}")
            syncedUrlsByOrder[ChannelListOrder.LATEST_LAST_MESSAGE] =
                lastSyncedUrlArray.toMutableSet()
        }

        val chronologicalSyncedUrls =
            LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
        if (chronologicalSyncedUrls.isNotEmpty()) {
            val alphaSyncedUrlsArray = chronologicalSyncedUrls.split(",")
            Logger.log("chronological : ${alphaSyncedUrlsArray.joinToString(prefix = "[", postfix = "]")}")
            syncedUrlsByOrder[ChannelListOrder.CHRONOLOGICAL] =
                alphaSyncedUrlsArray.toMutableSet()
        }

        val alphaSyncedUrls =
            LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        if (alphaSyncedUrls.isNotEmpty()) {
            val alphaSyncedUrlsArray = alphaSyncedUrls.split(",")
            Logger.log("alpha: ${alphaSyncedUrlsArray.joinToString(prefix = "[", postfix = "]")}")
            syncedUrlsByOrder[ChannelListOrder.CHANNEL_NAME_ALPHABETICAL] =
                alphaSyncedUrlsArray.toMutableSet()
        }
    }

    fun getSyncCallback(): SyncCallback? {
        return null
    }

    fun getSyncObserver(): SyncObserver? {
        return null
    }

    @Synchronized
    fun getSyncedUrls(order: ChannelListOrder): Set<String> {
        // Returns a copy made under the lock, so later updates do not change what the caller
        // holds.
        return syncedUrlsByOrder[order]?.toSet() ?: setOf<String>()
    }

    fun isSyncComplete(): Boolean {
        return LocalCachePrefs.getBoolean("KEY_CHANNEL_SYNC_COMPLETE")
    }

    fun isOrderRunning(order: ChannelListOrder): Boolean =
        runningOrders.contains(order)
    //endregion

    private fun requestChangeLogs(order: ChannelListOrder) {
        Logger.log(">> ChannelSyncManager::requestChangeLogs()")
        // The provider supplies the token and timestamp, and the handler stores the results. Both
        // work on the same order.
        val params = GroupChannelChangeLogsParams.newInstance()
        ChangeLogsRequest(params)
            .execute(ChangeLogsProvider(order), ChangeLogsResultHandler(order))
    }

    private fun requestMyGroupChannels(query: ChangeLogsParams): ExecutorService? {
        Logger.log(">> ChannelSyncManager::requestMyGroupChannels()")
        // Returns null when the query is already paging, so the caller neither tracks nor counts a
        // second executor.
        if (query.isSyncing()) {
            Logger.log("-- return (channel sync already running)")
            return null
        }

        return ExecutorPool.newExecutor("rq_my_gc").also {
            it.submit(MyGroupChannelsSyncTask(query))
            // shutdown lets the one submitted task finish and then ends the executor. The executor
            // is still returned so that dispose can interrupt it.
            it.shutdown()
        }
    }

    @Synchronized
    fun startSync(query: ChangeLogsParams) {
        Logger.log(">> ChannelSyncManager::startSync() order=${query.order}")

        // When the order is already registered, the earlier clone is kept, so a new limit or
        // custom types for that order are ignored.
        if (!queries.containsKey(query.order)) {
            this.queries[query.order] = cloneQuery(query)
        }
        if (!syncedUrlsByOrder.containsKey(query.order)) {
            syncedUrlsByOrder[query.order] = HashSet()
        }

        // Each startSync call also starts a sync pass right away.
        syncChannels()
    }

    private fun cloneQuery(query: ChangeLogsParams): ChangeLogsParams {
        val order = query.order
        // Starts from the saved query token so paging resumes where it stopped. The caller's own
        // token is not used.
        return GroupChannel.createChangeLogsParams(getQueryToken(order)).apply {
            this.order = query.order
            limit = max(query.limit, pageSize)
            // customTypes is copied only for METADATA_VALUE_ALPHABETICAL.
            if (query.order == ChannelListOrder.METADATA_VALUE_ALPHABETICAL) {
                customTypes = query.customTypes
            }
        }
    }

    @Synchronized
    fun syncChannels() {
        Logger.log(">> ChannelSyncManager::syncChannels()")
        if (!SendBird.isConnectionMade()) return

        if (syncInProgress) return

        if (ApiClient.getInstance().getSessionKey().isNullOrEmpty()) {
            Logger.log("-- return (Sendbird connection must have been made once at least)")
            return
        }

        val currentUser = SendBird.getCurrentUser()
        if (currentUser == null) {
            Logger.log("-- return (A user is not exists. Connection must be made first.)")
            return
        }

        // Start
        val fastestOrder = getFastestCompletedOrder()
        // Once any order has completed, only that order's change logs are requested. Queries that
        // have not finished are not paged again.
        if (isSyncComplete() && fastestOrder != null) {
            requestChangeLogs(fastestOrder)
        } else {
            // On every call, each registered order gets a change-logs request, even when its
            // paging task is already running and no new executor is started.
            for (query in queries.values) {
                val executor = requestMyGroupChannels(query)
                executor?.run {
                    syncExecutors.add(executor)
                    runningOrders.add(query.order)
                }

                requestChangeLogs(query.order)
            }
        }
    }

    fun dispose() {
        Logger.log(">> ChannelSyncManager::dispose()")
        // Only the memory is cleared. The tokens, the complete flag and the recorded order stay in
        // prefs and are used by the next sync.
        queries.clear()
        syncedUrlsByOrder.clear()
        syncExecutors.forEach { it.shutdownNow() }
        syncExecutors.clear()
        runningOrders.clear()
    }

    //region : SyncObserver
    interface SyncObserver {}
    //endregion

    //region : SyncCallback
    interface SyncCallback {}
    //endregion

    //region : ChangeLogsProvider
    private class ChangeLogsProvider(private val order: ChannelListOrder) : ChangeLogsSource {
        /**
         * Before completion each order reads its own token. After completion all orders share the
         * last token.
         */
        override fun getToken(): String? {
            return if (isSyncComplete()) {
                getLastChangeLogsToken()
            } else {
                getChangeLogsToken(order)
            }
        }

        override fun getTimestamp(): Long {
            val lastSyncTimestamp = getLastSyncTimestamp()

            // Falls back to computeTimestamp until completion has saved a sync timestamp.
            return if (isSyncComplete() && lastSyncTimestamp != null) {
                lastSyncTimestamp
            } else {
                computeTimestamp(order)
            }
        }

        override fun reset() {
            // Clears the same token slot that getToken reads, so the next request starts with no
            // token.
            if (isSyncComplete()) {
                saveLastChangeLogsToken("")
            } else {
                storeChangeLogsToken(order, "")
            }
        }
    }
    //endregion

    //region : ChangeLogsResultHandler
    private class ChangeLogsResultHandler(private val order: ChannelListOrder) : ChangeLogsHandler {
        override fun onResult(
            updatedChannels: List<GroupChannel>,
            deletedChannelUrls: List<String>,
            token: String?,
            hasMore: Boolean
        ) {
            Logger.log("++ updatedChannels size=${updatedChannels.size}, " +
                    "deletedChannelUrls size=${deletedChannelUrls.size}, token=$token")

            getSyncCallback()

            // Skips the update and the prefs write when the result has no changes.
            if (updatedChannels.isNotEmpty() || deletedChannelUrls.isNotEmpty()) {
                updateSyncedUrls(order, updatedChannels, deletedChannelUrls)
            }

            // A null token keeps the saved one, so the next request reuses it.
            if (token == null) return

            if (isSyncComplete()) {
                saveLastChangeLogsToken(token)
            } else {
                storeChangeLogsToken(order, token)
            }
        }

        override fun onError(e: SendBirdException) {
            Logger.error(e)
            getSyncCallback()
        }
    }
    //endregion

    //region : MyGroupChannelsSyncTask

    private class MyGroupChannelsSyncTask(private val query: ChangeLogsParams) : Runnable {

        /**
         * The loop pages until the query has no more pages. If every page is upserted, the order
         * is marked complete. If an upsert fails, the token is rewound and the task stops without
         * marking completion. Any other exception is logged and not rethrown. In every case,
         * finally removes the order from runningOrders.
         */
        override fun run() {
            if (isSyncComplete()) {
                Logger.log("-- return (channel sync already done)")
                runningOrders.remove(query.order)
                return
            }

            try {
                while (query.hasNext()) {
                    // Saved before nextBlocking, which can move query.token forward, so that a
                    // failed upsert can rewind to the start of this page.
                    val token = query.token
                    val channels = try {
                        query.nextBlocking()
                    } catch (e: SendBirdException) {
                        // For error 400111, the saved token and the query's token are both cleared
                        // and paging restarts from the first page. continue re-checks hasNext.
                        if (e.errorCode == 400111) {
                            // Reset the stored token and retry from the start
                            saveQueryToken(query.order, "")
                            query.token = ""
                            query.setNeedsRetry(true)
                            continue
                        }
                        throw e
                    }

                    getSyncObserver()
                    Logger.log("__ [${query.order}] sync result size=${channels.size}")

                    // An empty page saves no token and goes on to the next page.
                    if (channels.isEmpty()) continue

                    val isUpdated = ChannelDataSource.getInstance().upsertChannels(channels)
                    if (isUpdated) {
                        updateSyncedUrls(query.order, channels, null)
                        saveQueryToken(query.order, query.token)
                    } else {
                        // Rewinds to the token from before this page and flags a retry, so a later
                        // sync fetches this page again.
                        query.token = token
                        query.setNeedsRetry(true)
                        Logger.warn("-- return (upsertAll failed)")
                        return
                    }
                }

                // Reached only after hasNext returns false with no exception.
                markSyncCompleted(query.order)
                getSyncObserver()
            } catch (e: Exception) {
                getSyncObserver()
                Logger.error(e)
            } finally {
                runningOrders.remove(query.order)
            }
        }
    }
    //endregion
}
