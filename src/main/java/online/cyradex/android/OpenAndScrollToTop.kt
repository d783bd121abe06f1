package online.cyradex.android

import androidx.compose.foundation.lazy.LazyListState

/** Opens the post with the given id and scrolls the list back to its first item. */
suspend fun openAndScrollToTop(feed: FeedController, id: String, listState: LazyListState) {
    feed.open(id)
    // Runs only after open returns; if open throws, the list keeps its position.
    listState.scrollToItem(index = 0)
}
