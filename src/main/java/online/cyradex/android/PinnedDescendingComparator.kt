/*
 * Sorts pinned chats first, because swapping the arguments makes true sort before false.
 */
package online.cyradex.android

import kotlin.comparisons.compareValues

internal class PinnedDescendingComparator : Comparator<RemoteChat> {
    override fun compare(a: RemoteChat, b: RemoteChat) = compareValues(b.pinned, a.pinned)
}
