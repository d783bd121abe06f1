package online.cyradex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Saves the given post, reporting through the same busy, error and notice state as the other
 * feed actions.
 */
internal class SaveFeedAction(
    private val feed: FeedController,
    private val post: JSONObject,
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
            feed.save(post)
        }
    }
}
