/*
 * Loads the file held in the given state into the MediaPlayer and prepares it synchronously, so
 * playback can start straight after.
 */
package online.cyradex.android

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

internal fun prepareVoicePlayer(player: MediaPlayer, temporary: MutableState<File?>) {
    // The state must already hold a file, because a null value throws here before the player is
    // touched.
    val file = temporary.value!!
    player.setDataSource(file.absolutePath)
    player.prepare()
}
