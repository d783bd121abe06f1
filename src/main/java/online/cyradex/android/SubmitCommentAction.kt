/*
 * Sends the drafted comment and its optional reply target through the feed controller, then clears
 * both Compose states.
 */
package online.cyradex.android

import androidx.compose.runtime.MutableState

class SubmitCommentAction(
    private val feed: FeedController,
    private val commentState: MutableState<String>,
    private val parentState: MutableState<String?>,
) {
    suspend fun submit() {
        feed.comment(comment, parent)
        // Cleared only after comment() returns, so a thrown failure keeps the draft.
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
