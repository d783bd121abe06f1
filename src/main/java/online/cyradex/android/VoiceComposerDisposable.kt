/*
 * Ties a voice recording to the composition that started it. When the effect leaves, dispose
 * unhooks the lifecycle observer. If a recording is still running, it then hands that recording to
 * voiceComposerFinish with the state holders the composer shares.
 */
package online.cyradex.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

internal class VoiceComposerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val recording: MutableState<Boolean>,
    private val vm: CyradexViewModel,
    private val chat: String,
    private val recorder: OpusRecorder,
    private val wave: SnapshotStateList<Int>,
    private val finishing: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val startJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Only a live recording is finished. With discard false and no cancel flag,
        // voiceComposerFinish asks the view model for an automatic stop.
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
        }
    }
}
