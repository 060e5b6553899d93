package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Indicates a group of events which will trigger after a message was sent to a channel.
 * These events include channel last message update, unread count and mobile push notification
 */
class MessageEvents(
    /**
     * Controls whether or not a mobile push notification will be sent
     */
    private val sendPushNotification: Boolean,

    /**
     * Controls whether or not channel unread count will be updated
     */
    private val updateUnreadCount: Boolean,

    /**
     * Controls whether or not channel last message will be updated
     */
    private val updateLastMessage: Boolean
) {
    /**
     * Keys that are missing or cannot be read as Boolean default to true, so an empty object turns
     * on all three events.
     */
    constructor(obj: JsonObject) : this(
        readFlag<Boolean>(obj, "send_push_notification") ?: true,
        readFlag<Boolean>(obj, "update_unread_count") ?: true,
        readFlag<Boolean>(obj, "update_last_message") ?: true
    )

    /**
     * Determine is channel update should be triggered
     * @return channel update should be triggered
     */
    fun needsChannelUpdate(): Boolean {
        // The push notification flag plays no part here: only last message or unread count changes
        // need a channel update.
        return updateLastMessage || updateUnreadCount
    }

    /**
     * Determine is channel unread count should be updated
     * @return channel unread count should be updated
     */
    fun getUpdateUnreadCount(): Boolean {
        return updateUnreadCount
    }

    /**
     * Writes the same three keys the JsonObject constructor reads, so the output parses back to
     * equal flags.
     */
    fun toJsonObject(): JsonObject {
        val json = JsonObject()
        json.addProperty("send_push_notification", sendPushNotification)
        json.addProperty("update_unread_count", updateUnreadCount)
        json.addProperty("update_last_message", updateLastMessage)
        return json
    }

    override fun toString(): String {
        return "MessageEvents(sendPushNotification=$sendPushNotification, updateUnreadCount=$updateUnreadCount, updateLastMessage=$updateLastMessage)"
    }

    internal companion object {
        /**
         * Reads the value stored under [key] as [T], or null when it is missing or cannot be read.
         */
        private inline fun <reified T> readFlag(obj: JsonObject, key: String): T? {
            if (!obj.has(key)) return null
            val primitive: JsonElement = try {
                // JsonNull, including an explicit null value, falls through to else and yields
                // null, so the caller's default applies.
                when (obj.get(key)) {
                    is JsonPrimitive -> obj.get(key)
                    is JsonObject -> return obj.get(key) as T
                    is JsonArray -> return obj.get(key) as T
                    else -> return null
                }
            } catch (e: Exception) {
                // Only this first stage logs its failure; conversion failures below return null
                // silently.
                Logger.logException(e)
                return null
            }

            // Primitive values are converted to the requested type.
            return try {
                // Any exception thrown while converting, or a type not listed, gives null instead
                // of propagating.
                when (T::class) {
                    Byte::class -> primitive.asByte as T
                    Short::class -> primitive.asShort as T
                    Int::class -> primitive.asInt as T
                    Long::class -> primitive.asLong as T
                    Float::class -> primitive.asFloat as T
                    Double::class -> primitive.asDouble as T
                    BigDecimal::class -> primitive.asBigDecimal as T
                    BigInteger::class -> primitive.asBigInteger as T
                    Char::class -> primitive.asCharacter as T
                    String::class -> primitive.asString as T
                    Boolean::class -> primitive.asBoolean as T
                    JsonObject::class -> primitive.asJsonObject as T
                    JsonPrimitive::class -> primitive.asJsonPrimitive as T
                    JsonArray::class -> primitive.asJsonArray as T
                    JsonNull::class -> primitive.asJsonNull as T
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
