/*
 * Records mono microphone audio into an Ogg/Opus temporary file in the app cache and tracks
 * recorded time, leaving out paused spans. After start, stop returns the file and duration, while
 * cancel deletes it. Every method is synchronized on the instance, so the state fields change
 * together.
 */
package online.cyradex.android

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File

class OpusRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * elapsedRealtime at which the current running segment began; set again on each start and
     * resume.
     */
    private var started = 0L
    /**
     * Milliseconds from segments closed by a pause: 3 s recorded, paused, then 2 s more gives
     * duration 5000.
     */
    private var elapsed = 0L
    private var paused = false

    @Synchronized fun start() {
        // Allows only one recording at a time; calling start again before stop or cancel throws
        // IllegalStateException.
        check(recorder == null)
        val target = File.createTempFile("record-", ".ogg", context.cacheDir)
        val r = MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            r.setAudioSamplingRate(48_000)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(32_000)
            r.setOutputFile(target.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = target
            started = SystemClock.elapsedRealtime()
            elapsed = 0
            paused = false
        } catch (e: Exception) {
            r.release()
            target.delete()
            throw e
        }
    }

    /**
     * Yields 0 when idle or when the recorder throws.
     */
    @Synchronized fun amplitude(): Int = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)

    @Synchronized fun duration(): Long = elapsed + if (recorder != null && !paused) SystemClock.elapsedRealtime() - started else 0

    @Synchronized fun pauseResume(): Boolean {
        val r = recorder ?: return false
        if (!paused) {
            r.pause()
            // Runs while paused is still false, so the running segment is added into elapsed.
            elapsed = duration()
            paused = true
        } else {
            r.resume()
            started = SystemClock.elapsedRealtime()
            paused = false
        }
        return paused
    }

    @Synchronized fun stop(): Pair<File, Long> {
        val r = checkNotNull(recorder) { "Нет записи" }
        val target = file!!
        val duration = duration()
        // Cleared before stopping, so even a failing stop leaves the instance ready for a new
        // start.
        recorder = null
        file = null
        try { r.stop() } catch (e: Exception) { target.delete(); throw e } finally { r.release() }
        return target to duration
    }

    @Synchronized fun cancel() {
        // Any stop failure is ignored, since the file is deleted anyway.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        file?.delete()
        file = null
    }
}
