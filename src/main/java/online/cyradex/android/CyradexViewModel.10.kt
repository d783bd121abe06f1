package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class CyradexViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var vault: LocalVault
    internal lateinit var api: Api
    internal lateinit var crypto: CryptoRepository
    internal lateinit var voices: VoiceRepository
    internal var token: String? = null
    internal var userId: String = ""
    internal var activeChat: String? = null
    private var conversationJob: Job? = null
    internal var sessionConfigured = false

    /**
     * Reads the server capabilities for the session and enables messaging, calls and voice
     * accordingly, then resumes pending outboxes and registers the push token.
     */
    internal suspend fun configureMessaging() {
        sessionConfigured = false
        val capabilities = try {
            JSONObject(api.request("capabilities", auth = token))
        } catch (e: ApiFailure) {
            // A server without this endpoint yields empty capabilities, so every feature flag
            // below ends up false.
            if (e.status !in listOf(404, 501)) throw e
            JSONObject()
        }
        messagingEnabled = capabilities.optBoolean("encryptedTransportReady", false)
        // MLS stays on when local crypto already has it for this user, even if the server does not
        // report it.
        mlsEnabled = crypto.isMlsEnabled(userId) ||
            capabilities.optBoolean("mlsTransportReady", false)
        if (messagingEnabled || mlsEnabled) {
            try {
                // With no token this returns before sessionConfigured is set; the finally block
                // still refreshes MLS state.
                val authToken = token ?: return
                crypto.connect(
                    userId,
                    authToken,
                    capabilities.optBoolean("mlsTransportReady", false),
                    chats,
                )
            } catch (confirmation: LegacyRootConfirmation) {
                updateMlsState()
                messagingEnabled = false
                callsEnabled = false
                voiceEnabled = false
                sessionConfigured = true
                notice = confirmation.message ?: "Подтвердите переход аккаунта"
                return
            } finally {
                updateMlsState()
            }
            ownFingerprint = crypto.ownFingerprint(userId)
        }
        // Until MLS is approved, chats are not loaded and no outbox is retried.
        if (mlsEnabled && !mlsApproved) {
            messagingEnabled = false
            callsEnabled = false
            voiceEnabled = false
            sessionConfigured = true
            return
        }
        loadChats()
        val media = try {
            JSONObject(api.request("media/capabilities", auth = token))
        } catch (e: ApiFailure) {
            if (e.status != 404) throw e
            JSONObject()
        }
        voiceEnabled = media.optBoolean("voiceMessages")
        callsEnabled = media.optBoolean("calls")
        vault.write("media.voice.available", voiceEnabled.toString())
        if (callsEnabled) {
            val privacy = JSONObject(api.request("calls/privacy", auth = token))
            allowIncomingCalls = privacy.optBoolean("allowIncoming", true)
        }
        sessionConfigured = true
        preloadChats()
        retryMessageOutbox()
        voiceDrafts = voices.pending(userId)
        // Each chat with a send-requested draft is retried once, however many drafts it has.
        voiceDrafts.filter { it.sendRequested }.map { it.chat }.distinct().forEach { retryVoiceOutbox(it!!) }
        if (FirebaseApp.getApps(getApplication()).isNotEmpty()) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
            vault.write("push.token", pushToken)
            // token is read when the push token arrives; if it is null by then, nothing is
            // registered.
            token?.let { authToken -> viewModelScope.launch { registerPushToken(pushToken, authToken) } }
        }
        }
    }

    suspend fun followUpdates() {
        var delayMs = 1000L
        while (signedIn && hasInternet) {
            val authToken = token ?: return
            try {
                RealtimeUpdates.events(authToken).collect { event ->
                    delayMs = 1000L
                    connected = true
                    when (event.type) {
                        RealtimeEventType.Message -> {
                            loadChats()
                            retryMessageOutbox()
                            event.chatId?.let { chatId ->
                                runCatching { loadConversation(chatId) }
                            }
                        }
                        RealtimeEventType.Read -> event.chatId?.let { chatId ->
                            loadChats()
                            if (chatId == activeChat) loadConversation(chatId)
                        }
                        RealtimeEventType.Status -> loadChats()
                        RealtimeEventType.Reaction -> loadChats()
                        RealtimeEventType.Crypto -> updateMlsState()
                        RealtimeEventType.Voice -> loadChats()
                        RealtimeEventType.Call -> loadChats()
                        RealtimeEventType.Unknown -> Unit
                    }
                }
                // A stream that ends normally is retried after the same backoff.
                connected = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: VerifyDevices) {
                verificationDevices = e.devices
                notice = "Сверьте коды устройств перед перепиской"
            } catch (e: GeneralSecurityException) {
                notice = "Не удалось проверить ключи или сообщение. Переписка приостановлена"
            } catch (e: ApiFailure) {
                // Only 401 ends the session; other API failures fall through to the backoff and
                // reconnect.
                if (e.status == 401) {
                    clearSession()
                    return
                }
            } catch (_: Exception) {
                connected = false
            }
            // Wait with jitter, then double the reconnect delay up to one minute.
            delay(delayMs + Random.nextLong(0, 500L))
            // Sleeps run 1000, 2000, 4000 … 32000, then 60000 instead of 64000 ms, each plus 0–499
            // ms.
            delayMs = (delayMs * 2).coerceAtMost(60000L)
        }
    }

    fun closeConversation(id: String) {
        // Closing any chat other than the open one does nothing.
        if (activeChat == id) {
            activeChat = null
            conversationJob?.cancel()
        }
    }

}
