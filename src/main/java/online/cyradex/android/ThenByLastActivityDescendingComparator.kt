/*
 * Decorates a chat comparator so that its ties fall back to last activity, newest first, because b
 * is compared before a.
 */
package online.cyradex.android

import kotlin.comparisons.compareValues

internal class ThenByLastActivityDescendingComparator(private val comparator: Comparator<RemoteChat>) : Comparator<RemoteChat> {
    override fun compare(a: RemoteChat, b: RemoteChat): Int {
        val previous = comparator.compare(a, b)
        return if (previous != 0) previous else compareValues(b.lastActivity, a.lastActivity)
    }
}
