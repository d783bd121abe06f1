/*
 * Renders the body of one comment card from its JSON: the author handle, a reply label when the
 * comment has a parent, the selectable text, and an action row. The actions never change data
 * themselves. They write into caller-owned states instead: Reply puts the comment id into
 * parentState, and Delete puts the comment into targetState and sets modalState to
 * "delete_comment". The caller decides what happens next. Deleted comments keep their text area
 * but get no action row.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// Body of a comment card: author, reply marker, selectable text and reply/delete actions.
@Composable
internal fun ColumnScope.CommentCardContent(
    comment: JSONObject,
    post: JSONObject,
    feed: FeedController,
    parentState: MutableState<String?>,
    targetState: MutableState<JSONObject?>,
    modalState: MutableState<String>
) {
    Column(modifier = Modifier.padding(14.dp), Arrangement.spacedBy(6.dp), Alignment.Start) {
        Text(
            "@${comment.getString("author")}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
        // isNull is true both for a missing key and for a JSON null, so the reply label appears
        // only when parentId holds a real value.
        if (!comment.isNull("parentId")) Text(
            "Ответ на комментарий участника",
            style = MaterialTheme.typography.labelSmall
        )
        SelectionContainer { CommentContent(comment) }
        // getBoolean throws when "deleted" is absent, so every comment object must carry this
        // flag. A deleted comment shows no Reply or Delete button.
        if (!comment.getBoolean("deleted")) Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Replies follow the post-level switch, so turning off commentsEnabled hides Reply on
            // every comment of that post.
            if (post.getBoolean("commentsEnabled")) TextButton(
                onClick = { parentState.value = comment.getString("id") },
                content = { Text("Ответить") }
            )
            // Either the comment's author or the post's author may manage the comment.
            if (comment.optString("authorId") == feed.owner || post.getString("authorId") == feed.owner) TextButton(
                onClick = {
                    targetState.value = comment; modalState.value =
                    "delete_comment"
                }, content = { Text("Удалить") })
        }
    }
}
