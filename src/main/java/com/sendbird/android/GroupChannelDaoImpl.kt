/*
 * Stores group channels in a SQLite table and reads them back. Each row holds a few flat columns,
 * a serialized copy of the whole channel, and the channel's synced range as three separate
 * columns. Writes use the writer handle and reads use the reader handle, both inherited from the
 * base class. Single-row deletes and updates match rows by channel_url. The batch methods call the
 * single-item method for each entry inside one writer transaction, so the whole batch is committed
 * together or rolled back together.
 */
package com.sendbird.android

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.sendbird.android.dao.ChannelDao
import com.sendbird.android.log.LogTag
import com.sendbird.android.log.Logger

class GroupChannelDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) : BaseDatabaseDao(writer, reader), ChannelDao<GroupChannel> {
    override fun fromCursor(cursor: Cursor): GroupChannel? {
        val serialized =
            cursor.getBlob(cursor.getColumnIndex("serialized_data"))
        // The channel is rebuilt from the blob. If the blob is not a GroupChannel, as? yields
        // null, the this? calls do nothing, and null is returned.
        return (SerializedObject.deserialize(serialized) as? GroupChannel).apply {
            val oldest =
                cursor.getLong(cursor.getColumnIndex("synced_range_oldest"))
            // An oldest value of 0 means no range was stored, because toContentValues writes 0
            // when syncedRange is null. For example, a stored 0/0/0 leaves the range unset.
            if (oldest > 0) {
                val latest =
                    cursor.getLong(cursor.getColumnIndex("synced_range_latest"))
                val isPrevDone =
                    cursor.getInt(cursor.getColumnIndex("synced_range_prev_done")) == 1
                this?.setSyncedRange(SyncedRange(oldest, latest, isPrevDone))
            }
            // Marks the channel as restored from the local database
            this?.setFromCache(true)
        }
    }

    override fun clear() {
        Logger.log(LogTag.DB, ">> clear")
        deleteRows(
            "sendbird_channel_table",
            null,
            null
        )
    }

    override fun delete(channelUrl: String): Int {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::delete(), channelUrl=$channelUrl")
        return deleteRows(
            "sendbird_channel_table",
            "channel_url = ?",
            arrayOf(channelUrl)
        )
    }

    override fun deleteAll(channelUrls: List<String>): Int {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::deleteAll(), size=${channelUrls.size}")
        // An empty list returns 0 without opening a transaction.
        if (channelUrls.isEmpty()) {
            return 0
        }

        var deletedCount = 0
        try {
            writer.beginTransaction()
            channelUrls.forEach {
                // The count adds up each delete's row count. A URL repeated in the list adds 0 the
                // second time because its row is already gone. If any delete throws, the
                // transaction is not marked successful and nothing is kept.
                deletedCount += delete(it)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return deletedCount
    }

    override fun upsert(channel: GroupChannel): Long {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::upsert() [${channel.url}]")
        return upsertRow(
            "sendbird_channel_table",
            toContentValues(channel)
        )
    }

    override fun upsertAll(channels: Collection<GroupChannel>): Boolean {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::upsertAll(). channels: ${channels.size}")
        // An empty collection returns false without a transaction. Otherwise the method returns
        // true, and the row ids from each upsert are not checked.
        if (channels.isEmpty()) return false

        writer.beginTransaction()
        try {
            channels.toList().forEach {
                upsert(it)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return true
    }

    override fun getLatestChannel(order: ChangeLogsParams.ChannelListOrder): GroupChannel? {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::getLatestChannel(). order: $order")
        // Limit "1" with the chosen order yields the first row in that order. A null cursor makes
        // the method return null.
        return queryWithLimit(
            "sendbird_channel_table",
            GroupChannelSql.getColumns(),
            null, null,
            GroupChannelSql.getOrderBy(order), "1"
        )?.use {
            // Returning here still closes the cursor, since use closes it in a finally block.
            if (it.count == 0) return null

            it.moveToFirst()
            fromCursor(it)
        }
    }

    override fun update(channel: GroupChannel): Long {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::update() [${channel.url}]")
        return updateRows(
            "sendbird_channel_table",
            toContentValues(channel),
            "channel_url = ?",
            arrayOf(channel.url)
        )
    }

    override fun toContentValues(channel: GroupChannel): ContentValues {
        return ContentValues().apply {
            put("channel_url", channel.url)
            put("created_at", channel.createdAt)
            put("has_last_message", if (channel.lastMessage==null) 0 else 1)
            put("is_frozen", if (channel.isFrozen) 1 else 0)
            put("is_super", if (channel.isSuper) 1 else 0)
            put("is_broadcast", if (channel.isBroadcast) 1 else 0)
            put("is_public", if (channel.isPublic) 1 else 0)
            put("custom_type", channel.customType)
            put("member_count", channel.memberCount)
            put("member_state", channel.myMemberState.getValue())

            put("channel_name", channel.name)
            // A channel with no last message falls back to createdAt, so every row has a timestamp
            // to sort by.
            put("last_message_ts", channel.lastMessage?.createdAt ?: channel.createdAt)
            put("serialized_data", channel.serialize())

            // A missing range is written as zeros, which fromCursor reads back as "no range".
            put("synced_range_oldest", channel.syncedRange?.oldestTs ?: 0L)
            put("synced_range_latest", channel.syncedRange?.latestTs ?: 0L)
            put("synced_range_prev_done", if(channel.syncedRange?.isPrevSyncDone == true) 1 else 0)
        }
    }

    override fun fetchAll(): List<GroupChannel> {
        Logger.log(LogTag.DB, ">> GroupChannelDaoImpl::fetchAll()")
        val list = mutableListOf<GroupChannel>()

        try {
            // The read runs inside a reader transaction, which is marked successful only after
            // every row has been read.
            reader.beginTransaction()
            val cursor = query("sendbird_channel_table", GroupChannelSql.getColumns(), null, null, null)
            // A null or empty cursor returns an empty list. The finally block still ends the
            // transaction, but without marking it successful.
            if ((cursor?.count ?: 0) == 0) {
                cursor?.close()
                return emptyList()
            }
            cursor?.use {
                it.moveToFirst()
                while(!it.isAfterLast) {
                    // Rows whose blob does not deserialize to a GroupChannel are skipped.
                    fromCursor(it)?.let { ch -> list.add(ch) }
                    it.moveToNext()
                }
            }
            reader.setTransactionSuccessful()
        } finally {
            reader.endTransaction()
        }
        return list
    }

    companion object
}
