/*
 * Copies a collection into a new list while keeping null as null, and joins distinct elements with
 * commas in first-seen order.
 */
package com.sendbird.android

internal object CollectionUtils {
    @JvmStatic
    fun <T> copyOf(collection: Collection<T>?): List<T>? {
        return if (collection == null) null else ArrayList(collection)
    }

    @JvmStatic
    fun joinComma(collection: Collection<*>) = collection.distinct().joinToString(",")
}
