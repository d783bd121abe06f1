package online.cyradex.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    private val vault = LocalVault(application)
    internal val api = Api(BuildConfig.BACKEND_URL)
    internal val crypto = CryptoRepository(application, vault)
    internal val voices = VoiceRepository(application, vault)
    private val voiceRetryJobs = mutableMapOf<String, Job>()
    private var disposed = false

    internal var token: String? = null
    internal var userId = ""
    internal var sessionConfigured = false
    internal var activeChat: String? = null
    private var textOutboxJob: Job? = null
    private var conversationJob: Job? = null
    private var waitingNotice: String? = null
    private val localMessages = mutableMapOf<String, List<ChatMessage>>()
    private val membershipSync = linkedSetOf<String>()
    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * On every available network, the text outbox is retried, and the voice outbox too for the
     * open chat, if any. Unregistered in onCleared.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            retryMessageOutbox()
            activeChat?.let { retryVoiceOutbox(it) }
        }
    }

    /** Доверить устройствам из проверки, повторить отправку и заново синхронизировать чат. */
    fun confirmDevices(chat: String) = run {
        // Trust is recorded before the outbox retry, so queued messages are retried only after the
        // devices are trusted.
        crypto.trust(userId, chat, verificationDevices)
        retryMessageOutbox()
        verificationDevices = emptyList()
        notice = ""
        retryVoiceOutbox(chat)
        // With no token, the trust and outbox retries above still happen and only the resync is
        // skipped.
        val currentToken = token ?: return@run
        // first throws when the chat is missing from chats.
        val remoteChat = chats.first { it.id == chat }
        messages = crypto.synchronize(userId, currentToken, chat, remoteChat.peerId)
    }

    fun createChat(name: String, done: () -> Unit) = run {
        api.request("chats", "POST", JSONObject().put("username", name.trim()), token)
        loadChats()
        done()
    }

    fun loadSessions() = run {
        val items = JSONArray(api.request("sessions", token = token))
        sessions = List(items.length()) {
            val session = items.getJSONObject(it)
            RemoteSession(session.string("id"), session.string("deviceName"), session.getBoolean("current"))
        }
    }

    fun revoke(session: RemoteSession) = run {
        api.request("sessions/${session.id}", "DELETE", token = token)
        // Revoking the current session signs out locally. Otherwise the entry is only dropped from
        // the list without reloading.
        if (session.current) clearSession() else sessions = sessions.filterNot { it.id == session.id }
    }

    fun logout() = run {
        val items = JSONArray(api.request("sessions", token = token))
        // Only the first session marked as current is removed on the server.
        val current = List(items.length()) { items.getJSONObject(it) }.firstOrNull { it.getBoolean("current") }
        if (current != null) api.request("sessions/${current.string("id")}", "DELETE", token = token)
        // The local session is cleared even when no session is marked current.
        clearSession()
    }

    fun deleteAccount(password: String) = run {
        api.request("account/delete", "POST", JSONObject().put("password", password), token)
        // Local data is wiped only after the server request has returned.
        crypto.deleteOwner(userId)
        voices.deleteOwner(userId)
        MessageDatabase(getApplication(), vault, "cyradex_communities.db").use { it.deleteOwner(userId) }
        // Drafts are keyed "draft.<userId>.<chatId>", so this prefix removes every draft of this
        // user.
        vault.removePrefix("draft.$userId.")
        clearSession()
        notice = "Аккаунт удалён"
    }

    /**
     * A chat with no saved draft yields an empty string.
     */
    fun draft(chatId: String): String = vault.read("draft.$userId.$chatId") ?: ""

    fun saveDraft(chatId: String, text: String) {
        // Stored text is cut to 8,000 characters. A 10,000-character draft keeps its first 8,000.
        vault.write("draft.$userId.$chatId", text.take(8_000))
    }

    internal fun clearSession() {
        crypto.invalidateSession(userId)
        waitingNotice = null
        mlsEnabled = false
        mlsApproved = true
        mlsDirectory = null
        mlsMigrationRoot = null
        mlsDeviceId = null
        membershipSync.clear()
        // Background jobs are cancelled before the token is dropped.
        textOutboxJob?.cancel()
        conversationJob?.cancel()
        sessionConfigured = false
        localMessages.clear()
        chatPreviews = emptyMap()
        voiceRetryJobs.values.toList().forEach { it.cancel() }; voiceRetryJobs.clear()
        token = null
        vault.write("session", null)
        vault.write("me", null)
        vault.write("chats", null)
        signedIn = false
        username = ""
        userId = ""
        chats = emptyList()
        sessions = emptyList()
        connected = false
        messagingEnabled = false
        messages = emptyList()
        verificationDevices = emptyList()
        activeChat = null
        ownFingerprint = ""
        voiceEnabled = false; callsEnabled = false; voiceDrafts = emptyList(); callHistory = emptyList()
    }

    override fun onCleared() {
        disposed = true
        connectivity.unregisterNetworkCallback(networkCallback)
        crypto.close()
        super.onCleared()
    }
}

data class ChatCardPreview(val text: String, val time: String)
data class RemoteSession(val id: String, val deviceName: String, val current: Boolean)
private data class PairingInstructions(val token: String, val fingerprint: String, val expiresAt: Long)
