package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CyradexViewModel(
    application: Application,
    private val crypto: CryptoRepository = CryptoRepository(application),
) : AndroidViewModel(application) {
    private var userId: String? = null
    private var token: String? = null
    private var activeChat: String? = null
    private var conversationJob: Job? = null
    private val localMessages = mutableMapOf<String, List<ChatMessage>>()

    fun openConversation(chat: String) {
        // Only one conversation loads at a time; the previous load is cancelled before the new
        // chat becomes active.
        conversationJob?.cancel(); activeChat = chat
        val rememberedMessages = localMessages[chat]
        setMessages(rememberedMessages.orEmpty()); setVerificationDevices(emptyList())
        // Captured before launching, so a later account switch can be detected once the coroutine
        // resumes.
        val owner = userId
        conversationJob = viewModelScope.launch {
            try {
                val localUser = checkNotNull(owner)
                val localMessagesResult = crypto.cached(localUser, chat)
                // The user may have switched chat or account while the cache was read; stale
                // results must not overwrite the newer view.
                if (activeChat != chat || userId != owner) return@launch
                setMessages(localMessagesResult); localMessages[chat] = localMessagesResult
                if (hasInternet && messagingEnabled) {
                    if (voiceEnabled) flushVoices(chat)
                    // Without a token only cached messages are shown.
                    val authToken = token ?: return@launch
                    // An unknown chat id throws here and ends in the generic handler as
                    // disconnected.
                    val peerId = chats.first { it.id == chat }.peerId
                    val messages = crypto.synchronize(localUser, authToken, chat, peerId)
                    if (activeChat != chat || userId != owner) return@launch
                    setMessages(messages); updatePreview(chat); markRead(chat)
                }
            } catch (e: CancellationException) {
                // Cancellation must reach the coroutine machinery.
                throw e
            } catch (e: VerifyDevices) {
                if (activeChat == chat) setVerificationDevices(e.devices)
            } catch (e: ApiFailure) {
                setNotice(e.message)
            } catch (e: MlsWaiting) {
                // A waiting MLS state still counts as connected.
                waiting(e); setConnected(true)
            } catch (e: GeneralSecurityException) {
                setNotice("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435")
            } catch (e: Exception) {
                setConnected(false)
            }
        }
    }

    fun sendMessage(chat: String, text: String, queued: () -> Unit): Job = run {
        if (!messagingEnabled) return@run
        val localUser = checkNotNull(userId); val authToken = token ?: return@run
        val peerId = chats.first { it.id == chat }.peerId
        crypto.queue(localUser, authToken, chat, peerId, text)
        // The cache is re-read so the newly queued message shows immediately.
        saveDraft(chat, ""); queued(); setMessages(crypto.cached(checkNotNull(userId), chat))
        updatePreview(chat); retryMessageOutbox()
    }
}
