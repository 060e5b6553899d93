/*
 * Keeps a group channel's cached message range filled by paging messages from the server, with
 * backward fetches on one executor and forward fetches on another. runSync reads the channel's
 * message chunk to choose which directions are needed, submits them through loadPrev and loadNext,
 * and blocks until their futures finish, either one after the other or in parallel depending on
 * apiCallCount. Each loop iteration fetches a page, upserts it when caching is on, merges its
 * range into the chunk and persists the channel. It stops on loop limits, a short page, executor
 * shutdown, sync becoming unavailable or caching being turned off. Instances order by priority
 * then creation time, are equal per channel URL, and after dispose any new load throws.
 */
package com.sendbird.android

import com.sendbird.android.log.LogCategory
import com.sendbird.android.log.Logger
import executor.ExecutorPool
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * MessageSync is a class that synchronizes messages of a channel with server.
 */
internal class MessageSync(
    val channel: GroupChannel,
    private val loopLimits: Pair<Int, Int> = Pair(-1, -1),
    private val fetchCount: Int = 100,
) : Comparable<MessageSync> {
    /**
     * Backward and forward loads use separate executors so runSync can await both at once, and
     * dispose can shut down each one independently.
     */
    private val prevExecutor = ExecutorPool.newExecutor("m-sy-p")
    private val nextExecutor = ExecutorPool.newExecutor("m-sy-n")
    /**
     * Priority stays 0 until promote sets it to 1; together with createdAt it decides the order in
     * compareByPriority, and copy carries both values over.
     */
    private val priority = AtomicInteger(0)
    private val createdAt = AtomicLong(System.currentTimeMillis())

    val isLive: Boolean
        get() = live
    /**
     * Cleared only by dispose; loadPrev and loadNext check it before submitting any work.
     */
    private var live: Boolean = true

    /**
     * Synchronized, so two runSync calls on one instance never overlap; the calling thread blocks
     * on get() until each submitted load ends, and an exception thrown inside a load comes out
     * here wrapped in ExecutionException.
     */
    @Synchronized
    fun runSync(apiCallCount: Int) {
        Logger.log(LogCategory.MESSAGE_SYNC, "run : ${channel.url}. apiCallCount: $apiCallCount")
        channel.prepareMessageChunk()
        val chunk = channel.messageChunk
        // With no chunk after prepareMessageChunk, only a backward load from Long.MAX_VALUE runs,
        // and loadPrev then applies its combined loop limit.
        if (chunk == null) {
            Logger.log(LogCategory.MESSAGE_SYNC, "no chunk. loading only prev from ${Long.MAX_VALUE}")
            loadPrev(Long.MAX_VALUE).get()
        } else {
            Logger.log(LogCategory.MESSAGE_SYNC, "starting chunk : ${chunk.toSimpleString()}")
            // With one allowed API call, the forward load is fully awaited before the backward
            // load is submitted, so the two never fetch at the same time.
            if (apiCallCount == 1) {
                val shouldLoadNext = shouldLoadNext()
                Logger.log(
                    LogCategory.MESSAGE_SYNC,
                    "loading both one by one. shouldLoadNext: $shouldLoadNext, prevSyncDone: ${chunk.prevSyncDone}"
                )
                if (shouldLoadNext) {
                    loadNext(chunk.endTs).get()
                }
                if (!chunk.prevSyncDone) {
                    loadPrev(chunk.startTs).get()
                }
            } else {
                // Otherwise both loads are submitted before either is awaited, so they run
                // concurrently on their own executors; a null future means that direction was
                // skipped.
                val prevFuture: Future<*>?
                val nextFuture: Future<*>?
                val shouldLoadNext = shouldLoadNext()
                Logger.log(LogCategory.MESSAGE_SYNC, "loading both simultaneously. shouldLoadNext: $shouldLoadNext")
                nextFuture = if (shouldLoadNext) {
                    loadNext(chunk.endTs)
                } else {
                    null
                }
                Logger.log(LogCategory.MESSAGE_SYNC, "prevSyncDone : ${chunk.prevSyncDone}")
                prevFuture = if (!chunk.prevSyncDone) {
                    loadPrev(chunk.startTs)
                } else {
                    null
                }

                // Both loads are already running, so the order of these waits only decides which
                // exception is thrown first.
                nextFuture?.get()
                prevFuture?.get()
            }
        }
    }

    /**
     * Throws at once if disposed; otherwise the task checks shouldLoadNext again, because the
     * chunk may have changed between runSync's check and the moment the task runs.
     */
    private fun loadNext(from: Long): Future<*> {
        if (!live) throw SendBirdException("MessageSync is already disposed: ${channel.url}", 800100)

        return nextExecutor.submit {
            val shouldLoadNext = shouldLoadNext()
            val chunk = channel.messageChunk
            Logger.log(LogCategory.MESSAGE_SYNC, "loading next with ${chunk?.toSimpleString()}, from: $from, shouldLoadNext: $shouldLoadNext")

            if (!shouldLoadNext) return@submit
            var nextStartTs = from
            var loopCount = 0
            var hasNext: Boolean
            // A value of -1 in loopLimits.second means forward iterations have no cap.
            val maxNextLoopCount = loopLimits.second
            // Zero previous and fetchCount next results, so each request pages only forward from
            // nextStartTs.
            val params = MessageListParams.create(0, fetchCount)
            do {
                Logger.log(LogCategory.MESSAGE_SYNC, "loading from: $nextStartTs")
                // A null response ends the loop; an exception from fetchMessages leaves the task
                // and is rethrown by the future's get.
                val payloads = fetchMessages(channel, from = nextStartTs, params) ?: break
                Logger.log(LogCategory.MESSAGE_SYNC, "messages : ${payloads.size}")
                // A page is taken as full when countEffectiveMessages reaches nextResultSize: with
                // fetchCount 100, a count of 100 keeps hasNext true, while 40 ends the loop after
                // this page.
                hasNext = params.countEffectiveMessages(
                    payloads,
                    nextStartTs
                ) >= params.nextResultSize

                val chunk = SyncedRange.fromMessages(payloads)
                val success = channel.updateMessageChunk(chunk)
                if (!success) {
                    Logger.log(LogCategory.MESSAGE_SYNC, "updateMessageChunk failed. stopping worker")
                    break
                }
                // A chunk that became null after the update also stops paging.
                hasNext = hasNext && channel.messageChunk != null
                ChannelDataSource.getInstance().updateChannel(channel)
                // The next request starts at the merged chunk's endTs rather than at the page's
                // own last message; with no chunk the loop stops.
                nextStartTs = channel.messageChunk?.endTs ?: break
                Logger.log(LogCategory.MESSAGE_SYNC, "hasNext: $hasNext, chunk: ${channel.messageChunk}, nextStartTs: $nextStartTs")
                // With a cap of 3, loopCount reaches 3 after the third page and breaks here before
                // sleeping, so at most three pages are fetched.
                if (maxNextLoopCount != -1 && ++loopCount >= maxNextLoopCount) break
                // The sleep runs before the loop condition is tested, so an uncapped load still
                // pauses once after its last page before it exits.
                waitBeforeRetry()
            } while (hasNext && canLoad(nextExecutor))
            Logger.log(LogCategory.MESSAGE_SYNC, "loopCount: $loopCount, isEnabled: ${nextExecutor.isEnabled()}")
        }
    }

    private fun waitBeforeRetry() {
        sleepForBackoff()
    }

    /**
     * Throws at once if disposed; the task returns without a request when the chunk already
     * reports prevSyncDone.
     */
    private fun loadPrev(from: Long): Future<*> {
        if (!live) throw SendBirdException("MessageSync is already disposed: ${channel.url}", 800100)

        return prevExecutor.submit {
            val chunk = channel.messageChunk
            Logger.log(LogCategory.MESSAGE_SYNC, "loading prev with chunk: ${chunk?.toSimpleString()}, from: $from, prevSyncDone: ${chunk?.prevSyncDone}")
            if (chunk?.prevSyncDone == true) return@submit

            var hasPrev: Boolean
            // Without a chunk both limits are summed when both are set, so loopLimits (2, 3)
            // allows 5 backward iterations; if either one is -1 only first is used, and -1 there
            // means no cap.
            val prevLoopCount = if (chunk != null) {
                loopLimits.first
            } else {
                if (loopLimits.first != -1 && loopLimits.second != -1) loopLimits.first + loopLimits.second else loopLimits.first
            }
            Logger.log(LogCategory.MESSAGE_SYNC, "prevLoopCount: $prevLoopCount")
            if (chunk != null) {
                val cachedMessageCount = ChannelCacheManager.getInstance().getCachedMessageCount(channel)
                // Skips the load when the cache already holds enough: with a limit of 2 and
                // fetchCount 100, 200 or more cached messages return without a request.
                if (prevLoopCount != -1 && cachedMessageCount >= prevLoopCount * fetchCount) {
                    Logger.log(
                        LogCategory.MESSAGE_SYNC,
                        "prev already loaded. maxPrevLoopCount: $prevLoopCount, fetchCount: $fetchCount, cachedCount: $cachedMessageCount"
                    )
                    return@submit
                }
            }
            var prevStartTs = from
            var loopCount = 0
            // fetchCount previous and zero next results, so each request pages backward from
            // prevStartTs.
            val params = MessageListParams.create(fetchCount, 0)
            do {
                Logger.log(LogCategory.MESSAGE_SYNC, "loading from: $prevStartTs")
                val payloads = fetchMessages(channel, from = prevStartTs, params) ?: break
                Logger.log(LogCategory.MESSAGE_SYNC, "messages : ${payloads.size}")
                hasPrev = (params.countEffectiveMessages(
                    payloads,
                    prevStartTs
                ) >= params.previousResultSize)
                val prevChunk = SyncedRange.fromMessages(payloads, hasPrev)
                val success = channel.updateMessageChunk(prevChunk)
                if (!success) {
                    Logger.log(LogCategory.MESSAGE_SYNC, "updateMessageChunk failed. stopping worker")
                    break
                }
                // Whether to go on is then taken from the merged chunk's prevSyncDone, not from
                // the page count; a null chunk leaves hasPrev true.
                hasPrev = channel.messageChunk?.prevSyncDone != true
                ChannelDataSource.getInstance().updateChannel(channel)
                // With no chunk the next request starts again from Long.MAX_VALUE.
                prevStartTs = channel.messageChunk?.startTs ?: Long.MAX_VALUE
                Logger.log(LogCategory.MESSAGE_SYNC, "hasPrev: $hasPrev, chunk: ${channel.messageChunk}, nextStartTs: $prevStartTs")
                // Same cap counting as the forward loop: a limit of 5 allows at most five pages.
                if (prevLoopCount != -1 && ++loopCount >= prevLoopCount) break
                waitBeforeRetry()
            } while (hasPrev && canLoad(prevExecutor))
            Logger.log(LogCategory.MESSAGE_SYNC, "loopCount: $loopCount, enabled: ${prevExecutor.isEnabled()}")
        }
    }

    /**
     * Used only in the loop conditions, so the first page of a load is fetched without this check.
     */
    private fun canLoad(executor: ExecutorService): Boolean = isLoadable(executor)

    private fun isLoadable(executor: ExecutorService): Boolean {
        return executor.isEnabled() &&
            SendBird.isSyncAvailable() &&
            channel.isCachingEnabled
    }

    /**
     * Forward sync is needed unless the chunk ends exactly at the last message's createdAt; with
     * no last message the result is true, and a null chunk makes the two values differ, which also
     * gives true.
     */
    private fun shouldLoadNext(): Boolean {
        return channel.lastMessage?.let { lastMessage ->
            lastMessage.createdAt != channel.messageChunk?.endTs
        } ?: true
    }

    /**
     * The natural order used by sorted collections is the priority order from compareByPriority.
     */
    override fun compareTo(other: MessageSync): Int = compareByPriority(other)

    /**
     * Equality looks only at the channel URL, so two syncs for the same channel count as equal
     * whatever their priority or live state.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageSync) return false

        return channel.url == other.channel.url
    }

    override fun hashCode(): Int = HashUtils.hash(channel.url)

    /**
     * Higher priority sorts first, then earlier createdAt.
     */
    fun compareByPriority(other: MessageSync): Int {
        // The operands are swapped so that priority 1 sorts before 0; ties fall back to ascending
        // createdAt, so createdAt 1000 against 2000 gives -1.
        var diff = other.priority.get().compareTo(priority.get())
        if (diff == 0) {
            val createdAt = this.createdAt.get()
            val otherCreatedAt = other.createdAt.get()
            diff = if (createdAt < otherCreatedAt) {
                -1
            } else if (createdAt == otherCreatedAt) {
                0
            } else {
                1
            }
        }
        return diff
    }

    /**
     * Only the first call clears live and calls shutdownNow, which interrupts running loads, so a
     * worker sleeping between pages gets InterruptedException; later calls only log.
     */
    fun dispose() {
        Logger.log(LogCategory.MESSAGE_SYNC, "dispose : $this")
        if (!live) return
        live = false
        if (prevExecutor.isEnabled()) prevExecutor.shutdownNow()
        if (nextExecutor.isEnabled()) nextExecutor.shutdownNow()
    }

    /**
     * createdAt moves forward to now and never backward, so among promoted syncs the most recently
     * promoted one sorts last.
     */
    fun promote() {
        priority.set(1)
        createdAt.set(max(System.currentTimeMillis(), createdAt.get()))
    }

    override fun toString(): String {
        return "MessageSync(channel=${channel.url}, isLive=$isLive, priority=$priority, createdAt=$createdAt)"
    }

    companion object {
        /**
         * Builds a new instance that is live and has new executors, and copies channel, limits,
         * fetch count, priority and createdAt, so the copy sorts exactly where the source did.
         */
        fun copy(messageSync: MessageSync): MessageSync {
            return MessageSync(
                channel = messageSync.channel,
                loopLimits = messageSync.loopLimits,
                fetchCount = messageSync.fetchCount,
            ).also {
                it.priority.set(messageSync.priority.get())
                it.createdAt.set(messageSync.createdAt.get())
            }
        }

        /**
         * Blocks the worker thread for the loopIntervalMillis from SyncSettings between pages.
         */
        private fun sleepForBackoff() {
            Thread.sleep(SyncSettings.getInstance().loopIntervalMillis)
        }

        private fun fetchMessages(
            channel: GroupChannel,
            from: Long,
            params: MessageListParams,
        ): List<BaseMessage>? {
            return fetchMessagesRaw(channel, from, params)
        }

        private fun fetchMessagesRaw(
            channel: GroupChannel,
            from: Long,
            params: MessageListParams,
        ): List<BaseMessage>? {
            Logger.log(LogCategory.MESSAGE_SYNC, "loadFrom $from, limit=(${params.previousResultSize},${params.nextResultSize})")
            val messages = mutableListOf<BaseMessage>()
            try {
                // The ALL filter is sent as null, and sender IDs are passed as an
                // insertion-ordered set; a null JSON object returns null, which the paging loops
                // treat as the end.
                val response = APIClient.getInstance().getMessages(
                    false,
                    channel.url,
                    0L,
                    null,
                    from,
                    params.previousResultSize,
                    params.nextResultSize,
                    params.inclusive,
                    params.reverse,
                    params.messageTypeFilter.takeIf { it != SerializedObject.MessageTypeFilter.ALL }?.value(),
                    params.customTypes,
                    params.senderUserIds?.let { LinkedHashSet(it) },
                    params.includeMetaArray,
                    params.includeReactions,
                    params.includeThreadInfo,
                    false
                ).asJsonObject ?: return null
                val payloads = response.get(StringSet.messages)
                // Entries that createMessage does not turn into a message are dropped, so the list
                // can be shorter than the page the server sent.
                payloads.asJsonArray.forEach {
                    BaseMessage.createMessage(
                        it, channel.url, SerializedObject.ChannelType.GROUP
                    )?.let(messages::add)
                }
            } catch (e: Exception) {
                // Any failure inside the request or the parsing is rethrown as SendBirdException,
                // which fails the enclosing future.
                throw SendBirdException(e)
            }
            // Only non-empty pages are upserted, and only while the channel caches; the list is
            // returned in both cases.
            if (channel.isCachingEnabled) {
                if (messages.isNotEmpty()) {
                    ChannelCacheManager.getInstance().upsertMessages(messages)
                }
            }
            return messages
        }
    }
}
