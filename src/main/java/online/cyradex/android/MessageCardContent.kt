/*
 * Renders one chat message, held as a JSONObject, as a card and connects its buttons to Compose
 * state holders that the caller owns. Content shows the author, a pinned label, a selectable body,
 * and the time with an edited marker. Unless the message is deleted, it also shows a row of
 * buttons. Which buttons appear depends on whether the message's userId equals controller.owner
 * and on the moderate flag. Edit and target only write state. Pin runs the controller call in a
 * coroutine and reports progress and failure through the busy and error states.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Marks the message as being edited and fills the text field with its body. getString throws if
 * body is missing, while rendering uses optString and shows an empty body.
 */
private fun editAction(message: JSONObject, editState: MutableState<JSONObject?>, textState: MutableState<String>) {
    editState.value = message
    textState.value = message.getString("body")
}

/**
 * Resets the mode string to empty whenever a message is chosen as the target.
 */
private fun targetAction(message: JSONObject, targetState: MutableState<JSONObject?>, modeState: MutableState<String>) {
    targetState.value = message
    modeState.value = ""
}

private fun pinAction(
    controller: SpacesController,
    message: JSONObject,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Busy is raised inside the coroutine and lowered in finally, so it returns to false whether
    // pin succeeds or throws. The error is cleared first, so an older failure does not stay on
    // screen.
    scope.launch {
        busyState.value = true
        errorState.value = null
        try {
            // Sends the opposite of the current flag. A message with pinned true sends false. A
            // missing pinned key reads as false, so true is sent.
            controller.pin(message.getString("id"), !message.optBoolean("pinned"))
        } catch (e: Exception) {
            // A failure without a message gets a generic text, so a failed pin is never silent.
            errorState.value = e.message ?: "Не удалось выполнить действие"
        } finally {
            busyState.value = false
        }
    }
}

/**
 * Keeps no state of its own. Every change goes through the MutableState holders passed in, which
 * the caller reads to react.
 */
private class MessageCardContent(
    private val message: JSONObject,
    private val controller: SpacesController,
    private val moderate: Boolean,
    private val scope: CoroutineScope,
    private val editState: MutableState<JSONObject?>,
    private val textState: MutableState<String>,
    private val targetState: MutableState<JSONObject?>,
    private val modeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                "@" + message.getString("author"),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            if (message.optBoolean("pinned")) {
                Text("Закреплено", style = MaterialTheme.typography.labelSmall)
            }
            SelectionContainer {
                Text(message.optString("body"))
            }
            // createdAt is stored in seconds
            Text(
                SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(
                    Date(message.getLong("createdAt") * 1000),
                ) + if (message.isNull("editedAt")) {
                    ""
                } else {
                    " · изменено"
                },
                style = MaterialTheme.typography.labelSmall,
            )
            // Deleted messages still show author, body and time, but offer no actions.
            if (!message.optBoolean("deleted")) {
                Row {
                    ActionButtons()
                }
            }
        }
    }

    @Composable
    private fun RowScope.ActionButtons() {
        // Only the author may edit. The moderate flag does not grant this button.
        if (message.optString("userId") == controller.owner) {
            val action = remember(message) { { editAction(message, editState, textState) } }
            TextButton(onClick = action) {
                Text("Редактировать")
            }
        }
        // The author or a moderator may pick the message as a target.
        if (message.optString("userId") == controller.owner || moderate) {
            val action = remember(message) { { targetAction(message, targetState, modeState) } }
            TextButton(onClick = action) {
                Text("В задачу")
            }
        }
        if (moderate) {
            // The keys include scope and controller because the lambda captures both. A new scope
            // or controller then yields a new click handler.
            val action = remember(scope, controller, message) {
                { pinAction(controller, message, scope, busyState, errorState) }
            }
            TextButton(
                onClick = action,
            ) {
                // The label reads the same pinned flag that pinAction negates, so it names the
                // action a click will request.
                Text(if (message.optBoolean("pinned")) "Открепить" else "Закрепить")
            }
        }
    }
}
