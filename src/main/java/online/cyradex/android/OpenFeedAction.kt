package online.cyradex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Opens the given post by its id. getString throws if "id" is absent, so post must
 * carry it.
 */
internal class OpenFeedAction(
    private val feed: FeedController,
    private val post: JSONObject,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        runFeedAction(
            scope = scope,
            busy = busy,
            error = error,
            notice = notice,
        ) {
            feed.open(post.getString("id"))
            // Runs after open so the list starts at the top of the newly opened post.
            listState.scrollToItem(0)
        }
    }
}
