/*
 * Collects stat records as JSON objects, persists each one to a StatsCache and uploads them in
 * batches through ApiClient. Records appended while PENDING are parked in cachedStats and replayed
 * into the send queue once the state becomes ENABLED; DISABLED clears everything. One upload runs
 * at a time under isFlushing, and on success the sent prefix leaves pendingStats and the cache is
 * rewritten with the remainder.
 */
package com.sendbird.android

import android.content.Context
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.j_2
import com.sendbird.android.shadow.com.google.gson.l_2
import stats.StatRecord
import stats.StatsCache
import utils.JsonUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class StatsBatcher(
    context: Context,
    private val flushCount: Int,
    private val staleMillis: Long,
    private val sendBatchSize: Int,
    private val flushThreshold: Int,
) {
    internal val cache = StatsCache(context)

    enum class State {
        PENDING, ENABLED, DISABLED
    }

    private val pendingStats = mutableListOf<l_2>()
    private val timer = Timer()
    /**
     * Restores stats persisted earlier; entries for which parseObject returns null are dropped.
     */
    private val cachedStats = mutableListOf<l_2>().apply {
        addAll(cache.loadStats().mapNotNull { JsonUtils.parseObject(it) })
    }
    private var state = State.PENDING
    private val isFlushing = AtomicBoolean(false)
    fun setState(value: State) {
        state = value
        when (value) {
            State.PENDING -> Unit
            // The list is copied and cleared under the lock, then replayed outside it, so
            // enqueueStat never runs while holding cachedStats.
            State.ENABLED -> synchronized(cachedStats) {
                val cachedStats = cachedStats.toMutableList()
                this.cachedStats.clear()
                cachedStats
            }.forEach { jsonObject -> enqueueStat(jsonObject) }
            State.DISABLED -> clearAll()
        }
    }

    private fun enqueueStat(stat: l_2) {
        synchronized(pendingStats) {
            pendingStats.add(stat)
        }

        cache.saveStat(stat)
        val size = pendingStats.size
        if (size >= flushCount) {
            // Sends when the queue first reaches flushCount and then at each multiple of 20; with
            // flushCount 10, sizes 10, 20, 40 and 60 trigger sendStats, while 11 to 19 and 30 do
            // not.
            if (size == flushCount || size % 20 == 0) {
                sendStats()
            }
        }
    }

    @Synchronized
    private fun sendStats(delay: Long = 0L) {
        Logger.log("sendStats() state: $state, count: ${pendingStats.count()}, isFlushing: ${isFlushing.get()}")
        if (isFlushing.get()) {
            return
        }
        // The flag is set only after both checks pass, so these early returns never leave it
        // stuck.
        if (state != State.ENABLED || pendingStats.count() < flushThreshold) {
            return
        }
        isFlushing.set(true)
        val action = {
            val chunk = synchronized(pendingStats) {
                // Takes at most sendBatchSize stats from the head; 120 queued with batch size 100
                // sends the first 100.
                if (pendingStats.count() > sendBatchSize) {
                    pendingStats.subList(0, sendBatchSize).toList()
                } else {
                    pendingStats.toList()
                }
            }
            TaskExecutor.submitTask(object : ResultTask<j_2> {
                @Throws(SendBirdException::class)
                override fun call(): j_2 {
                    return ApiClient.getInstance().sendStatsBatch(cache.sessionKey(), chunk)
                }

                override fun onResult(result: j_2?, e: SendBirdException?) {
                    if (e == null) {
                        val newValue = try {
                            synchronized(pendingStats) {
                                // Drops the sent prefix by its count and keeps stats appended
                                // during the request; if the list shrank meanwhile, subList throws
                                // and the queue is emptied.
                                pendingStats.subList(chunk.count(), pendingStats.count())
                            }.toList()
                        } catch (e: Exception) {
                            mutableListOf()
                        }
                        synchronized(pendingStats) {
                            pendingStats.clear()
                            pendingStats.addAll(newValue)
                        }
                        cache.updateLastFlush()
                        cache.clearFlushed()
                        cache.saveAll(newValue)
                    }
                    // Reset on success and failure alike; after a failure the chunk stays queued
                    // for the next send.
                    isFlushing.set(false)
                }

            })
        }

        if (delay <= 0L) {
            action()
        } else {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    action()
                }
            }, delay)
        }
    }

    fun append(stat: StatRecord) {
        Logger.log("append(stat: $stat) state: $state")
        when (state) {
            State.DISABLED -> {
            }
            State.PENDING -> stat.toJson().let { jsonObject ->
                synchronized(cachedStats) {
                    cachedStats.add(jsonObject)
                }
                cache.saveStat(jsonObject)
            }
            State.ENABLED -> enqueueStat(stat.toJson())
        }
    }

    fun clearAll() {
        synchronized(pendingStats) {
            pendingStats.clear()
        }
        synchronized(cachedStats) {
            cachedStats.clear()
        }
        cache.clearStats()
    }

    fun flushIfStale() {
        if (state != State.ENABLED) {
            return
        }
        val lastFlushTime = cache.lastFlushTime()
        if (System.currentTimeMillis() - lastFlushTime > staleMillis) {
            // A random 0 to 180 seconds, converted to milliseconds, spreads out stale flushes.
            val delay = (0L..TimeUnit.MINUTES.toSeconds(3L)).random() * 1000
            sendStats(delay)
        }
    }
}
