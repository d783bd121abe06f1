/*
 * Suspending action that may save the compose draft and then closes the modal.
 */
package online.cyradex.android

import androidx.compose.runtime.MutableState

internal class FeedScreenSaveDraft(
    private val feed: FeedController,
    private val modal: MutableState<String>,
    private val text: MutableState<String>,
    private val visibility: MutableState<String>,
    private val commentsEnabled: MutableState<Boolean>,
    private val original: MutableState<String>
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A draft is saved only from the compose modal and only while no publish is pending; the
        // modal is cleared afterwards unless saveDraft throws.
        if (modal.value == "compose" && !feed.pending) feed.saveDraft(
            draftValue(
                text,
                visibility,
                commentsEnabled,
                original
            )
        )
        modal.value = ""
    }
}
