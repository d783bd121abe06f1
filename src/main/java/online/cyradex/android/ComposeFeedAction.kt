package online.cyradex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Note that post comes first in this constructor but last in the call below.
 */
internal class ComposeFeedAction(
    private val post: JSONObject,
    private val feed: FeedController,
    private val text: MutableState<String>,
    private val visibility: MutableState<String>,
    private val commentsEnabled: MutableState<Boolean>,
    private val original: MutableState<String>,
    private val modal: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match openComposeDialog's parameters.
        // Reordering fields here must not reorder this call.
        openComposeDialog(
            feed,
            text,
            visibility,
            commentsEnabled,
            original,
            modal,
            scope,
            busy,
            error,
            notice,
            post,
        )
    }
}
