/*
 * Opens a post from an id string given by the caller, running the open and the scroll inside
 * runFeedAction so it shares busy, error and notice state with the other feed actions.
 */
package online.cyradex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenFeedByIdAction(
    private val feed: FeedController,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        runFeedAction(
            scope = scope,
            busy = busy,
            error = error,
            notice = notice,
        ) {
            // The id is used as given, with no lookup in a post object.
            feed.open(id)
            // Resets the list to the first item after the post is opened.
            listState.scrollToItem(0)
        }
    }
}
