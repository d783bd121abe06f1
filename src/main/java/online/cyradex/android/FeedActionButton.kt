/*
 * Renders a button for a lazy list that gives runFeedAction the scope and the busy, error and
 * notice states from its constructor, along with a lambda that calls feed.next(); callers can read
 * and change those same states.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/** Full-width list item button that advances the feed; disabled while an action is running. */
class FeedActionButton(
    private val scope: CoroutineScope,
    private val feed: FeedController,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
) {
    /**
     * As an extension on LazyItemScope, Content can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Reading busy.value during composition makes Compose recompose the button, updating
        // enabled whenever that state changes.
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            onClick = { runFeedAction(scope, busy, error, notice) { feed.next() } },
            content = feedButtonContent,
        )
    }
}
