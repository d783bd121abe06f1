/*
 * Toggles a heart reaction on a post through runFeedAction, which shares busy, error and notice
 * state with the other feed actions.
 */
package online.cyradex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ReactHeartAction(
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
            // Toggle: clear the reaction if it is already a heart
            val next = if (post.optString("ownReaction") == "heart") null else "heart"
            // Example: ownReaction "heart" makes next null and clears the reaction; any other
            // value, or a missing key, makes next "heart".
            feed.react(post, next)
        }
    }
}
