/*
 * Renders the confirm button for the feed's modal dialogs and runs the matching FeedController
 * action when it is pressed. The modal string chooses the action, the label and the enabled rule,
 * while the other state holders carry the form inputs and the target item. Each press goes through
 * runFeedAction with busy, error and notice, and on success the modal is set to empty so the
 * dialog closes.
 */
package online.cyradex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Keeps no state of its own: every field is a holder or controller passed in by the caller, so
 * writes made here are seen wherever the same holders are read.
 */
internal class FeedScreenButtons(
    private val scope: CoroutineScope,
    private val feed: FeedController,
    private val listState: LazyListState,
    private val modal: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val reason: MutableState<String>,
    private val visibility: MutableState<String>,
    private val commentsEnabled: MutableState<Boolean>,
    private val original: MutableState<String>,
    private val notice: MutableState<String?>,
    private val target: MutableState<JSONObject?>,
    private val pinned: MutableState<Boolean>,
    private val error: MutableState<String?>
) {

    /**
     * Enabled only while not busy; compose and edit also need non-blank text, and report needs a
     * non-blank reason, so an edit whose text is only spaces stays disabled. The label follows the
     * modal, and compose shows a retry label while feed.pending is true.
     */
    @Composable
    operator fun invoke() {
        // The button is drawn only for these seven modal values; any other value, including the
        // empty string set on close, draws nothing.
        if (modal.value in listOf(
                "compose",
                "edit",
                "delete",
                "delete_comment",
                "block",
                "report",
                "discard"
            )
        ) TextButton(
            onClick = { runFeedAction(
                scope,
                busy,
                error,
                notice
            ) {
                // Every branch except compose and discard uses the target with !!, so a null
                // target throws. Any throw skips the trailing modal reset, so the modal stays open.
                when (modal.value) {
                    "delete" -> feed.delete(
                        target.value!!
                    )

                    "report" ->
                        {
                            // Sends the target together with the reason text, which the enabled
                            // rule keeps non-blank, then sets a notice.
                            feed.report(
                                target.value!!,
                                reason.value
                            ); notice.value = "\u0416\u0430\u043B\u043E\u0431\u0430 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0430"
                        }

                    "edit" -> feed.edit(
                        target.value!!,
                        JSONObject().put(
                            "text",
                            text.value
                        ).put(
                            "visibility",
                            visibility.value
                        ).put(
                            "commentsEnabled",
                            commentsEnabled.value
                        ).put(
                            "pinned",
                            pinned.value
                        )
                    )

                    "block" -> feed.block(
                        target.value!!
                    )
                    "compose" ->
                        {
                            // Compose clears the modal and text before opening the item by the id
                            // that publish returned, then scrolls the list to the top. If publish
                            // throws, the modal and text stay as they were; if open or the scroll
                            // throws, the modal is already closed.
                            val accepted = feed.publish(
                                draftValue(
                                    text,
                                    visibility,
                                    commentsEnabled,
                                    original
                                )
                            ); modal.value = ""; text.value = ""; notice.value = "\u041F\u0443\u0431\u043B\u0438\u043A\u0430\u0446\u0438\u044F \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0430"; feed.open(accepted.getString("id")); listState.scrollToItem(
                            0
                        )
                        }

                    "delete_comment" -> feed.deleteComment(
                        target.value!!
                    )

                    "discard" ->
                        {
                            // Drops the stored draft and empties the text field; the shared reset
                            // after the when closes the modal.
                            feed.discardDraft(); text.value = ""
                        }
                }; modal.value = ""
            } },
            enabled = !busy.value && (modal.value !in listOf(
                "compose",
                "edit"
            ) || text.value
                .isNotBlank()) && (modal.value != (
                    "report"
                    ) || reason.value
                .isNotBlank())
        ) { Text(
            when (modal.value) {
                "report" -> "Отправить"
                "edit" -> "Сохранить"
                "compose" -> if (
                    feed.pending
                ) "Повторить" else "Опубликовать"
                else -> "Подтвердить"
            }
        ) }
    }
}
