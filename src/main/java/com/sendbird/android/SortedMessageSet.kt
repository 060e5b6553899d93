package com.sendbird.android

import com.sendbird.android.log.Logger
import java.util.TreeSet

/**
 * Message set kept sorted by creation time in the given [order].
 */
internal class SortedMessageSet constructor(private val order: SortOrder = SortOrder.DESC) {
    /**
     * Only createdAt is compared, so two messages with the same timestamp count as equal: the set
     * keeps one of them, and contains/remove match by timestamp, not by identity.
     */
    val comparator = Comparator<BaseMessage> { o1, o2 ->
        when {
            o1.createdAt() > o2.createdAt() -> if (order == SortOrder.DESC) -1 else 1
            o1.createdAt() < o2.createdAt() -> if (order == SortOrder.DESC) 1 else -1
            else -> 0
        }
    }
    private val messages = TreeSet<BaseMessage>(comparator)

    /**
     * Inserts the [messageList] into the set
     */
    @Synchronized
    fun addAll(messageList: Collection<BaseMessage>) {
        messages.addAll(messageList)
    }

    /**
     * Clear all elements
     */
    @Synchronized
    fun clear() = messages.clear()

    /**
     * Returns true if it contains the [message]
     */
    @Synchronized
    fun contains(message: BaseMessage) = messages.contains(message)

    @Synchronized
    fun toList() = messages.toList()

    /**
     * Returns a new [List] that has elements that satisfy the [predicate].
     */
    @Synchronized
    fun filter(predicate: (BaseMessage) -> Boolean) = messages.filter { predicate(it) }

    /**
     * Retrieves message with the id
     */
    @Synchronized
    fun findById(id: Long) = messages.firstOrNull { it.messageId() == id }

    /**
     * Walks from the newest end and stops at the first message not after timestamp, so this relies
     * on the sort order. With 30, 20, 10 and timestamp 20, the result is 1, or 2 when inclusive.
     */
    @Synchronized
    fun getCountAfter(timestamp: Long, inclusive: Boolean): Int {
        val it = if (order == SortOrder.DESC) messages.iterator() else messages.descendingIterator()
        var c = 0
        while (it.hasNext()) {
            val createdAt = it.next().createdAt()
            if (createdAt > timestamp || (inclusive && createdAt == timestamp)) {
                c++
            } else {
                break
            }
        }
        Logger.log("getCountAfter ts=$timestamp, count=$c")
        return c
    }

    /**
     * Mirror of getCountAfter, walking from the oldest end. With 30, 20, 10 and timestamp 20, the
     * result is 1, or 2 when inclusive.
     */
    @Synchronized
    fun getCountBefore(timestamp: Long, inclusive: Boolean): Int {
        val it = if (order == SortOrder.DESC) messages.descendingIterator() else messages.iterator()
        var c = 0
        while (it.hasNext()) {
            val createdAt = it.next().createdAt()
            if (createdAt < timestamp || (inclusive && createdAt == timestamp)) {
                c++
            } else {
                break
            }
        }
        Logger.log("getCountBefore ts=$timestamp, count=$c")
        return c
    }

    /**
     * In DESC order the first element is the newest; in ASC order it is the last.
     */
    fun getLatest(): BaseMessage? {
        return if (order == SortOrder.DESC) messages.firstOrNull() else messages.lastOrNull()
    }

    fun getOldest(): BaseMessage? {
        return if (order == SortOrder.DESC) messages.lastOrNull() else messages.firstOrNull()
    }

    /**
     * Refreshes each of [messages] in the tree.
     *
     * Even if they point to the same message, we need to remove and add since
     * two instances with the same signature will be treated as the same instance by the [TreeSet]
     *
     * @param messages The messages to update to the tree.
     * @return the messages that were not in the tree before.
     */
    @Synchronized
    fun refreshMessages(messages: List<BaseMessage>): List<BaseMessage> {
        // Every message is inserted; only those that replaced nothing are returned.
        return messages.filter { postApiMessage ->
            !refresh(postApiMessage)
        }
    }

    fun isEmpty() = messages.isEmpty()

    @Synchronized
    fun removeByIds(msgIds: List<Long>): List<BaseMessage> {
        // Matches are collected first, because removing from the TreeSet while iterating it throws
        // ConcurrentModificationException.
        val elems = mutableListOf<BaseMessage>()
        for (elem in messages) {
            if (elem.messageId() in msgIds) {
                elems.add(elem)
            }
        }

        messages.removeAll(elems)
        return elems
    }

    /**
     * Removes the intersection
     */
    @Synchronized
    fun removeMessages(messages: List<BaseMessage>) = this.messages.removeAll(messages)

    @Synchronized
    fun removeById(id: Long): BaseMessage? = findById(id)?.also { messages.remove(it) }

    /**
     * Return the size
     */
    fun size() = messages.size

    /**
     * Check if [SortedMessageSet] contains each elements of [messages] and update if it does.
     *
     * @return true if there's at least one element that's updated.
     */
    @Synchronized
    fun updateAll(messages: List<BaseMessage>): Boolean {
        var result = false
        // Uses a non-short-circuit or, so every message is still updated after the first hit.
        messages.forEach { message ->
            result = result or updateIfPresent(message)
        }
        return result
    }

    /**
     * Update the element in the set only if the set already has it.
     *
     * @return true if updated, false if not.
     */
    @Synchronized
    fun updateIfPresent(message: BaseMessage): Boolean {
        // TreeSet.add does not replace an equal element, so the old instance is removed first to
        // store the new one.
        val removed = messages.remove(message)
        if (removed) {
            messages.add(message)
            return true
        }
        return false
    }

    @Synchronized
    fun refresh(message: BaseMessage): Boolean {
        // Always inserts; returns whether an element with the same createdAt was replaced.
        val removed = messages.remove(message)
        messages.add(message)
        return removed
    }
}
