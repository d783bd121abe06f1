/*
 * Draws the round microphone button of the voice composer and routes its input into the shared
 * recording flow. A click through accessibility semantics either starts a recording via
 * voiceComposerStart or finishes the running one via voiceComposerFinish. Direct touch goes to
 * MicrophoneGesture, which gets the same state holders. The button's colors, shadow and icon are
 * all read from recording and locked, so when any helper changes those states the button redraws.
 */
package online.cyradex.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds no state of its own. Every field is a holder or dependency owned by VoiceComposer, and
 * invoke must run inside composition to read them.
 */
internal class VoiceMicrophoneContent(
    private val vm: CyradexViewModel,
    private val chat: String,
    private val recorder: OpusRecorder,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val density: Float,
    private val recording: MutableState<Boolean>,
    private val wave: SnapshotStateList<Int>,
    private val finishing: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val startJob: MutableState<Job?>,
    private val elapsed: MutableLongState,
) {
    @Composable
    fun invoke() {
        // Circle color: primary gradient when idle, solid error while recording.
        val primary = MaterialTheme.colorScheme.primary
        val accent = MaterialTheme.colorScheme.tertiary
        val back = if (recording.value) MaterialTheme.colorScheme.error else primary
        // The icon tint pairs with the background: onError over the error fill, onPrimary over the
        // idle gradient.
        val glyph =
            if (recording.value) {
                MaterialTheme.colorScheme.onError
            } else {
                MaterialTheme.colorScheme.onPrimary
            }
        Box(
            modifier =
                Modifier
                    .size(52.dp)
                    .shadow(
                        if (recording.value) 6.dp else 3.dp,
                        CircleShape,
                    ).background(
                        Brush.linearGradient(
                            listOf(
                            back,
                            if (recording.value) back else accent,
                        ),
                        ),
                        CircleShape,
                    ).semantics {
                        // Semantics give screen readers a click action that mirrors a plain tap,
                        // with a label that follows the recording state.
                        role = Role.Button
                        onClick(
                            label = if (recording.value) "Остановить и прослушать" else "Записать голосовое",
                        ) {
                            // A running recording is finished with discard false, which
                            // voiceComposerFinish turns into an automatic stop request.
                            if (recording.value) {
                                voiceComposerFinish(
                                    vm,
                                    chat,
                                    recorder,
                                    wave,
                                    recording,
                                    finishing,
                                    locked,
                                    paused,
                                    startJob,
                                    discard = false,
                                )
                            } else {
                                // Otherwise a new recording is started. voiceComposerStart itself
                                // returns early when a recording is already running or finishing,
                                // when the microphone permission is missing, or during a call.
                                voiceComposerStart(
                                    context,
                                    permission,
                                    wave,
                                    scope,
                                    recording,
                                    finishing,
                                    elapsed,
                                    locked,
                                    paused,
                                    recorder,
                                    startJob,
                                )
                            }
                            // Returning true reports the accessibility action as handled.
                            true
                        }
                    }.pointerInput(
                        chat,
                        MicrophoneGesture(
                            density,
                            recording,
                            locked,
                            vm,
                            chat,
                            recorder,
                            wave,
                            finishing,
                            paused,
                            startJob,
                            context,
                            permission,
                            scope,
                            elapsed,
                        ),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The stop mark shows only for a locked recording, and an unlocked one keeps the mic
            // mark. The idle description says the button can be tapped or held.
            AppMark(
                if (recording.value && locked.value) Mark.STOP else Mark.MIC,
                if (recording.value) "Остановить запись" else "Записать голосовое: нажмите или удерживайте",
                Modifier.size(25.dp),
                glyph,
            )
        }
    }
}
