/*
 * Renders the comment area of a post inside a lazy list item: a comment composer with an optional
 * reply banner when the post's JSON flag allows comments, otherwise a fixed message. The typed
 * text, the reply target and the busy, error and notice flags are MutableState objects owned by
 * the caller, so this item reads and writes them directly and recomposes when they change.
 * Submissions run through runFeedAction to FeedController.comment, and the text and reply target
 * are cleared inside that same block after the call.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * All state is passed in; the class keeps none of its own beyond these references.
 */
internal class FeedScreenItemContent(
    private val post: JSONObject,
    private val parent: MutableState<String?>,
    private val comment: MutableState<String>,
    private val scope: CoroutineScope,
    private val feed: FeedController,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // org.json's getBoolean throws if the key is missing or not a boolean.
        if (post.getBoolean("commentsEnabled")) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A non-null parent means a reply target was chosen elsewhere; cancelling clears
                // it, so the next submit goes to the post.
                if (parent.value != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Ответ на комментарий", Modifier.weight(1f))
                        TextButton(onClick = { parent.value = null }) { Text("Отменить") }
                    }
                }
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it.take(4_000) },
                    label = { Text("Новый комментарий") },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5,
                )
                Row {
                    // The clearing runs only after feed.comment returns, so if it throws, the text
                    // and reply target stay in place for another try. The button is disabled while
                    // busy or when the text is only whitespace.
                    Button(onClick = { runFeedAction(scope, busy, error, notice) { feed.comment(comment.value, parent.value); comment.value = ""; parent.value = null } }, enabled = !busy.value && comment.value.isNotBlank()) {
                        Text("Комментировать")
                    }
                    // Passes null as the parent, so the comment goes to the post even while a
                    // reply is selected. Enabled like the button above.
                    TextButton(onClick = { runFeedAction(scope, busy, error, notice) { feed.comment(comment.value, null); comment.value = ""; parent.value = null } }, enabled = !busy.value && comment.value.isNotBlank()) {
                        Text("Вместо этого к посту")
                    }
                }
            }
        } else {
            // Shown in place of the composer when commentsEnabled is false.
            Text("Автор отключил новые комментарии.", Modifier.padding(14.dp))
        }
    }
}
