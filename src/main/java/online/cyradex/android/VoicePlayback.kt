package online.cyradex.android

import android.media.MediaPlayer

/** Keeps one voice player active: claiming a new player pauses the previous one and releases its focus. */
internal object VoicePlayback {
    var current: MediaPlayer? = null
    private var releaseFocus: (() -> Unit)? = null
    fun claim(player: MediaPlayer, release: () -> Unit) {
        // Reclaiming the same player keeps it playing and only swaps its focus-release callback.
        if (current !== player) {
            // Pausing a player that is already released throws, which is ignored here.
            runCatching { current?.pause() }
            releaseFocus?.invoke()
        }
        current = player
        releaseFocus = release
    }
    fun stop() {
        runCatching { current?.pause() }
        releaseFocus?.invoke()
        current = null
        releaseFocus = null
    }
}
