/*
 * Draws the panel shown while a voice message is being recorded: a stop button, an elapsed-time
 * readout, a live waveform and a pause toggle, then Cancel and Send buttons. The caller owns all
 * recording state and passes it in as Compose state holders, so this class keeps none of its own.
 * Reading elapsed, wave and paused inside invoke makes the panel recompose as they change. All
 * three ending buttons hand the same state bundle to vm.finishVoice and differ only in the confirm
 * and autoStop flags.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * Holds only references. The recorder and the state objects are shared with whoever created this,
 * and finishVoice receives the same instances.
 */
class VoiceComposerContent(
    private val vm: CyradexViewModel,
    private val chat: String,
    private val recorder: OpusRecorder,
    private val wave: SnapshotStateList<Int>,
    private val recording: MutableState<Boolean>,
    private val finishing: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val startJob: MutableState<Job?>,
    private val elapsed: MutableLongState,
) {
    @Composable
    fun invoke() {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Like Cancel, this passes confirm = false, but it also sets autoStop = true. This
                // is the only call here that sets that flag.
                IconButton({ vm.finishVoice(chat, recorder, wave, recording, finishing, locked, paused, startJob, confirm = false, autoStop = true) }) { Icon(Icons.Default.Stop, null) }
                // elapsed is in milliseconds, so 125000 shows as 2:05. Only the seconds are
                // zero-padded, and minutes are not wrapped at 60.
                Text(
                    "${elapsed.longValue / 60000}:${(elapsed.longValue / 1000 % 60).toString().padStart(2, '0')}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.error,
                )
                // Latest 48 amplitude samples, scaled down for display
                Waveform(wave.takeLast(48).map { it / 128 }.ifEmpty { listOf(0) }, 1f, Modifier.weight(1f))
                // runCatching swallows any exception from pauseResume, so paused keeps its old
                // value and the icon stays the same. PlayArrow shows while paused.
                IconButton({ runCatching { paused.value = recorder.pauseResume() } }) { Icon(if (paused.value) Icons.Default.PlayArrow else Icons.Default.PauseCircle, null) }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Sends nothing: confirm = false, with autoStop left at its default.
                TextButton({ vm.finishVoice(chat, recorder, wave, recording, finishing, locked, paused, startJob, confirm = false) }, shape = CircleShape) {
                    Icon(Icons.Default.Delete, null, Modifier.height(22.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Cancel")
                }
                // The only path with confirm = true.
                Button({ vm.finishVoice(chat, recorder, wave, recording, finishing, locked, paused, startJob, confirm = true) }, shape = CircleShape) {
                    Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(22.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Send", Modifier.weight(1f))
                }
            }
        }
    }
}
