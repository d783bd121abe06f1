/*
 * Turns each touch on the microphone control into voice-recording actions. A press either finishes
 * a locked recording or starts a new one through voiceComposerStart. It then follows that same
 * pointer until release, turning drag distance and hold time into cancel, lock or finish. The
 * shared state flags link this handler to voiceComposerStart and voiceComposerFinish, so it reads
 * them after each call rather than assuming those calls succeeded.
 */
package online.cyradex.android

import android.content.Context
import android.os.SystemClock

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MicrophoneGesture(
    private val density: Float,
    private val recording: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val vm: CyradexViewModel,
    private val chat: String,
    private val recorder: OpusRecorder,
    private val wave: SnapshotStateList<Int>,
    private val finishing: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val startJob: MutableState<Job?>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val elapsed: MutableLongState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            // A press during an unlocked recording does nothing; only a locked recording is
            // finished by a press.
            if (recording.value) {
                if (locked.value) voiceComposerFinish(vm, chat, recorder, wave, recording, finishing, locked, paused, startJob, false)
                return@awaitEachGesture
            }
            // No new recording starts while a previous finish is still running.
            if (finishing.value) return@awaitEachGesture
            voiceComposerStart(context, permission, wave, scope, recording, finishing, elapsed, locked, paused, recorder, startJob)
            // voiceComposerStart may leave recording false, so the gesture ends without any
            // tracking.
            if (!recording.value) return@awaitEachGesture
            // Each new hold starts unlocked, so the swipe and hold rules apply from scratch.
            locked.value = false
            val started = SystemClock.elapsedRealtime()
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // If the original pointer is gone from the event, tracking stops.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    val dx = change.position.x - down.position.x
                    val dy = change.position.y - down.position.y
                    change.consume()
                    // Swiping left cancels the recording, swiping up locks it
                    if (dx < -90f * density) {
                        // Thresholds scale with density: at density 2.0, a leftward drag past 180
                        // px cancels and an upward drag past 140 px locks.
                        voiceComposerFinish(vm, chat, recorder, wave, recording, finishing, locked, paused, startJob, false, cancel = true)
                        break
                    }
                    if (dy < -70f * density) locked.value = true
                    if (!change.pressed) break
                }
                // A short tap locks the recording, a longer hold sends it on release
                if (recording.value && !locked.value) {
                    // For example, a release after 200 ms locks, so recording continues without
                    // holding.
                    if (SystemClock.elapsedRealtime() - started < 350) locked.value = true
                    else voiceComposerFinish(vm, chat, recorder, wave, recording, finishing, locked, paused, startJob, false)
                }
            } finally {
                // This also runs when the gesture coroutine is cancelled mid-hold, so an unlocked
                // recording is never left running.
                if (recording.value && !locked.value) {
                    voiceComposerFinish(vm, chat, recorder, wave, recording, finishing, locked, paused, startJob, false)
                }
            }
        }
    }
}
