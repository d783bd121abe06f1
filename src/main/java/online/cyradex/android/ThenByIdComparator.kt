/*
 * Decorates a chat comparator so that its ties fall back to ascending id, which gives equal chats
 * a fixed order.
 */
package online.cyradex.android

import kotlin.comparisons.compareValues

internal class ThenByIdComparator(private val comparator: Comparator<RemoteChat>) : Comparator<RemoteChat> {
    override fun compare(a: RemoteChat, b: RemoteChat): Int {
        val previous = comparator.compare(a, b)
        return if (previous != 0) previous else compareValues(a.id, b.id)
    }
}
