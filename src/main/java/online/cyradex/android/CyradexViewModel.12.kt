package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CyradexViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val voices = VoiceRepository(application)
    private val voiceRetryJobs = mutableMapOf<String, Job>()
    private var userId: String? = null

    // Keeps resending the chat's requested voice clips while the same user stays signed in,
    // doubling the pause between attempts up to one minute.
    private fun retryVoiceOutbox(chatId: String) {
        val existing = voiceRetryJobs[chatId]
        if (existing?.isActive == true) return
        // Captured at launch; the loop stops once userId changes or sign-in ends.
        val requestedByUserId = userId
        voiceRetryJobs[chatId] =
            viewModelScope.launch {
                var delayMs = VOICE_OUTBOX_FLUSH_AFTER_MS
                try {
                    while (signedIn && requestedByUserId == userId) {
                        val stillPending = voices.pending(requestedByUserId!!).any { it.chat == chatId && it.sendRequested }
                        if (!stillPending) break
                        // Offline or busy time is waited out in half-second steps and does not
                        // grow the pause.
                        while (busy || !hasInternet) delay(500)
                        run { retryVoiceOutboxSend(chatId) }?.join()
                        if (verificationDevices.isNotEmpty()) break
                        val stillPendingAfterAttempt = voices.pending(requestedByUserId!!).any { it.chat == chatId && it.sendRequested }
                        if (!stillPendingAfterAttempt) break
                        delay(delayMs)
                        // Pauses grow 2, 4, 8, 16 and 32 seconds, then stay at 60.
                        delayMs = (delayMs * 2).coerceAtMost(60_000L)
                    }
                } catch (cause: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop without showing the notice.
                    throw cause
                } catch (_: Exception) {
                    setNotice("Запись сохранена. Отправка продолжится после подключения")
                } finally {
                    // Clearing the entry lets a later call start a new loop for this chat.
                    voiceRetryJobs.remove(chatId)
                }
            }
    }

    private suspend fun CyradexViewModel.retryVoiceOutboxSend(chatId: String) {}
}

private const val VOICE_OUTBOX_FLUSH_AFTER_MS = 2_000L
