package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CyradexViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var crypto: CryptoRepository
    private var token: String? = null
    private var userId: String? = null
    private var activeChat: String? = null
    private var textOutboxJob: Job? = null

    // Resends queued outgoing messages with a growing, jittered pause while the same user
    // stays signed in and online.
    private fun retryMessageOutbox() {
        // A second loop is never started while one is still running.
        if (textOutboxJob?.isActive == true || !signedIn || !hasInternet || !messagingEnabled) return
        // Captured so the loop stops once a different user signs in.
        val owner = userId
        textOutboxJob = viewModelScope.launch {
            var backoff = 2_000L
            while (signedIn && hasInternet && userId == owner) {
                val ownerId = owner!!
                val ids = crypto.pendingChats(ownerId)
                if (ids.isEmpty()) return@launch
                var nextBackoff = backoff
                var attemptedChat: String? = null
                try {
                    for (id in ids) {
                        attemptedChat = id
                        val chat = chats.firstOrNull { it.id == id } ?: continue
                        val authToken = token ?: return@launch
                        val synced = crypto.synchronize(ownerId, authToken, id, chat.peerId)
                        if (activeChat == id) setMessages(synced)
                        updatePreview(id)
                    }
                    // A full pass resets the pause to 2 s. Failures keep doubling it: 2, 4, 8, 16,
                    // 32, then 60 s at most, each plus up to 499 ms of jitter.
                    nextBackoff = 2_000L
                } catch (failure: CancellationException) {
                    // Rethrown so the generic catch below cannot swallow cancellation and keep
                    // looping.
                    throw failure
                } catch (failure: VerifyDevices) {
                    if (activeChat == attemptedChat) setVerificationDevices(failure.devices)
                    else setNotice("Откройте чат с неотправленным сообщением для проверки устройств")
                    return@launch
                } catch (failure: MlsWaiting) {
                    waiting(failure); return@launch
                } catch (failure: ApiFailure) {
                    // These statuses end the retry loop. Any other status is retried after the
                    // pause.
                    if (failure.status in listOf(400, 401, 403, 404, 409, 426)) {
                        setNotice(failure.message); return@launch
                    }
                } catch (e: Exception) {
                    // Transient failure: try again after the pause.
                }
                // Checked again so no pause is taken once the queue is empty.
                if (crypto.pendingChats(ownerId).isEmpty()) return@launch
                delay(nextBackoff + Random.nextLong(500))
                backoff = (nextBackoff * 2).coerceAtMost(60_000L)
            }
        }
    }
}
