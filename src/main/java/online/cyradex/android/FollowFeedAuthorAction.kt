package online.cyradex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Follows the author of the given post, sharing busy, error and notice with the other feed
 * actions.
 */
internal class FollowFeedAuthorAction(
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
            feed.follow(post)
        }
    }
}
