// Stand-in for the device's microphone and audio player, which Robolectric lacks: its MediaRecorder
// writes nothing, and its MediaPlayer keeps no playback params and knows no file it wasn't told
// about. The recorder puts bytes (noise) into the output file at the bit rate the app sets while it
// records and isn't paused; the player takes a file's duration from its length at that rate.
// Registered for every run in robolectric.properties.
package online.cyradex.android

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.os.SystemClock
import java.io.File
import kotlin.math.abs
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    /** Start of the running segment; -1 while paused or stopped. */
    private var since = -1L
    private var recorded = 0L
    private var written = 0L
    private var peak = 0

    /** Appends the bytes of the time recorded since the last call. */
    private fun capture() {
        if (since < 0) return
        val now = SystemClock.elapsedRealtime()
        recorded += now - since
        since = now
        val bytes = Random.nextBytes((recorded * audioEncodingBitRate / 8000 - written).toInt())
        File(outputPath).appendBytes(bytes)
        written += bytes.size
        peak = maxOf(peak, bytes.maxOfOrNull { abs(it.toInt()) * 256 } ?: 0)
    }

    @Implementation override fun start() { super.start(); since = SystemClock.elapsedRealtime() }

    @Implementation protected fun pause() { capture(); since = -1 }

    @Implementation protected fun resume() { since = SystemClock.elapsedRealtime() }

    @Implementation protected fun getMaxAmplitude(): Int { capture(); return peak.also { peak = 0 } }

    @Implementation override fun stop() { capture(); since = -1; super.stop() }
}

@Implements(MediaPlayer::class)
class ShadowAudioPlayer : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation override fun setDataSource(path: String) {
        addMediaInfo(DataSource.toDataSource(path), MediaInfo((File(path).length() * 8000 / BIT_RATE).toInt(), 0))
        super.setDataSource(path)
    }

    @Implementation protected fun getPlaybackParams() = params

    @Implementation protected fun setPlaybackParams(next: PlaybackParams) { params = next }

    companion object {
        /** The bit rate OpusRecorder sets. */
        const val BIT_RATE = 32_000
    }
}
