/*
 * Shows the "load more" button for the comment list. A click calls feed.loadComments(true) through
 * runFeedAction, which is given the busy, error and notice states to report the request's progress
 * and outcome.
 */
package online.cyradex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

// "Load more" button at the end of the comment list; disabled while a request is running.
@Composable
internal fun LazyItemScope.LoadCommentsItem(
    scope: CoroutineScope,
    feed: FeedController,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>
) {
    // Reading busyState here makes the button recompose and re-enable as soon as busyState becomes
    // false again.
    val enabled = !busyState.value
    // The click handler is rebuilt only when scope or feed changes. The state holders are captured
    // from the composition that created it.
    val load = remember(scope, feed) {
        {
            runFeedAction(scope, busyState, errorState, noticeState) {
                feed.loadComments(true)
            }
        }
    }
    TextButton(onClick = load, enabled = enabled, content = { Text("Загрузить еще") })
}
