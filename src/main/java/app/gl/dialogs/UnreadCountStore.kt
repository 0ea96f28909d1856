/*
 * Keeps the counts in a concurrent map, so any thread may read or write. An id never set, or
 * reset, reads as zero.
 */
package app.gl.dialogs

import java.util.concurrent.ConcurrentHashMap

/** Unread counts by package name, or by folder id for a folder's total. */
object UnreadCountStore {
    private val counts = ConcurrentHashMap<String, Int>()

    fun getUnreadCount(id: String) = counts[id] ?: 0

    fun setUnreadCount(id: String, count: Int) {
        counts[id] = count
    }

    fun resetUnreadCount(id: String) {
        counts.remove(id)
    }
}
