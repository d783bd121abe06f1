package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default repository runs VoicePurge on a new database; passing voices skips that purge.
 */
class CyradexViewModel(
    application: Application,
    private val api: Api,
    private val voices: VoiceRepository = VoiceRepository(
        application.filesDir,
        api,
        VoiceDatabase(application).also { database -> VoicePurge.run(database) }
    ),
) : AndroidViewModel(application) {
    private var pollingCalls = false
    private var token: String? = null
    private var userId: String? = null

    fun setIncomingCalls(allow: Boolean) = run {
        api.request("calls/privacy", "POST", JSONObject().put("allowIncoming", allow), token)
        allowIncomingCalls = allow
    }

    fun pollCalls() {
        if (!signedIn || !callsEnabled || pollingCalls) return
        // Set before launching so calls made while a request is running return early; the finally
        // below clears it even on failure or cancellation.
        pollingCalls = true
        viewModelScope.launch {
            try {
                val response = api.request("calls", token = token)
                val calls = JSONArray(response)
                callHistory = (0 until calls.length()).map { index -> calls.getJSONObject(index) }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the generic catch below does not swallow it and keep a
                // cancelled coroutine running.
                throw e
            } catch (_: Exception) {
                // Keep the previous history; the next poll tries again.
            } finally {
                pollingCalls = false
            }
        }
    }

    fun rejectCall(id: String) = run {
        api.request("calls/$id/action", "POST", JSONObject().put("action", "reject"), token)
        // Drops the call locally only after the request returns without throwing, without waiting
        // for the next poll.
        callHistory = callHistory.filterNot { it.optString("id") == id }
    }

    fun finishRecording(
        chat: String,
        recorder: OpusRecorder,
        started: Job?,
        wave: List<Int>,
        send: Boolean,
        cancel: Boolean,
        done: () -> Unit,
    ) {
        viewModelScope.launch {
            // Let the recorder finish starting before it is stopped.
            started?.join()
            val recording = recorder.stop()
            if (cancel || recording == null) {
                recording?.file?.delete()
            } else {
                saveVoice(chat, recording.file, recording.durationMs, wave, send)
            }
            done()
        }
    }

    fun saveVoice(chatId: String, file: File, duration: Long, wave: List<Int>, send: Boolean) {
        viewModelScope.launch {
            try {
                val clip = voices.save(userId!!, chatId, file, duration, wave)
                voiceDrafts = voices.pending(userId!!)
                if (send) sendVoices(chatId, clip.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed save removes the file so no recording is left outside the repository.
                file.delete()
                notice = "Не удалось сохранить запись. Проверьте свободное место"
            }
        }
    }

    fun sendVoices(chatId: String, clipId: String? = null) {
        // Capture the account before launching, so the check after the request compares against
        // the user who started the send.
        val owner = userId
        viewModelScope.launch {
            try {
                voices.requestSend(owner!!, chatId, clipId)
                // The account may have changed while the request was running.
                if (userId != owner || !signedIn) return@launch
                voiceDrafts = voices.pending(owner!!)
                retryVoiceOutbox(chatId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                notice = "Не удалось сохранить отправку. Запись осталась в черновиках"
            }
        }
    }

}
