/*
 * Discards a comment draft: the feed controller drops it first, then the Compose-held comment text
 * and reply target are reset.
 */
package online.cyradex.android

import androidx.compose.runtime.MutableState

class DiscardCommentAction(
    private val feed: FeedController,
    private val commentState: MutableState<String>,
    private val parentState: MutableState<String?>,
) {
    suspend fun discard() {
        feed.discardComment()
        // Reset runs only after discardComment returns; if it throws, the text and parent stay.
        comment = ""
        parent = null
    }
    private var comment: String
        get() = commentState.value
        set(value) {
            commentState.value = value
        }

    private var parent: String?
        get() = parentState.value
        set(value) {
            parentState.value = value
        }
}
