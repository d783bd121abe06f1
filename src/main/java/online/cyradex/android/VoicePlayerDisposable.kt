/*
 * Cleans up one voice clip's playback when its player composable leaves. The last position is
 * stored on the view model first. Then shared playback, audio focus, the MediaPlayer and the
 * cached file are released in that order.
 */
package online.cyradex.android

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

internal class VoicePlayerDisposable(
    private val vm: CyradexViewModel,
    private val clip: VoiceClip,
    private val currentPosition: State<Int>,
    private val player: MutableState<MediaPlayer?>,
    private val focus: MutableState<AudioFocusRequest?>,
    private val audio: AudioManager,
    private val temporary: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        vm.saveVoicePosition(clip.id, currentPosition.value)
        // The identity check means a clip only stops shared playback that still holds this player.
        if (VoicePlayback.current === player.value) VoicePlayback.stop()
        abandonFocus(focus, audio)
        player.value?.release()
        temporary.value?.delete()
    }
}
