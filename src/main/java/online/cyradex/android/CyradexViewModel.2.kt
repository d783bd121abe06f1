package online.cyradex.android

import android.app.Application
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Restores session, chats, previews and key state from the local vault at construction, then calls
 * refresh() only when signed in.
 */
class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = Api()
    var communityTick by mutableStateOf(0L)
        private set
    var feedTick by mutableStateOf(0L)
        private set

    private val vault = LocalVault(application)
    internal val crypto = CryptoRepository(application, api)
    internal val voices = VoiceRepository(application, api)
    private val voiceRetryJobs = mutableMapOf<String, Job>()
    /**
     * Needs both a stored session and the cached voice flag set to exactly "true".
     */
    var voiceEnabled by mutableStateOf(vault.read("session") != null && vault.read("media.voice.available") == "true")
        private set
    var callsEnabled by mutableStateOf(false)
        private set
    var allowIncomingCalls by mutableStateOf(true)
        private set
    var voiceDrafts by mutableStateOf<List<VoiceClip>>(emptyList())
        internal set
    var callHistory by mutableStateOf<List<CallRecord>>(emptyList())
        private set
    var requestedVoiceId by mutableStateOf<String?>(null)
        private set
    private val mediaPrefs: SharedPreferences = application.getSharedPreferences("cyradex_preferences", 0)
    var autoplayVoice by mutableStateOf(mediaPrefs.getBoolean("voice.autoplay", false))
        private set
    /**
     * Declared ahead of the state below because Kotlin initializes properties in order, and
     * signedIn, username, userId, chats and messagingEnabled all read token.
     */
    private var token: String? = vault.read("session")

    var signedIn by mutableStateOf(token != null)
        private set
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf("")
        internal set
    var connected by mutableStateOf(false)
        private set

    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Calls internetAvailable() during construction, so connectivity must stay declared above this
     * line.
     */
    var hasInternet by mutableStateOf(internetAvailable())
        private set
    var syncingChats by mutableStateOf(false)
        private set
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateNetwork()

        override fun onLost(network: Network) = updateNetwork()

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = updateNetwork()
    }

    /**
     * Corrupt cached profile JSON falls back to an empty object, so username and id read as empty
     * strings.
     */
    private val cachedMe = runCatching { JSONObject(vault.read("me") ?: "{}") }
        .getOrElse { JSONObject() }

    var username by mutableStateOf(if (token != null) cachedMe.optString("username") else "")
        private set
    private var userId = if (token != null) cachedMe.optString("id") else ""

    var chats by mutableStateOf(if (token != null) {
        runCatching { JSONArray(vault.read("chats") ?: "[]").chats() }.getOrElse { emptyList() }
    } else emptyList())
        private set
    private val localMessages = mutableMapOf<String, List<ChatMessage>>()
    internal val pendingChatSync = LinkedHashSet<String>()
    /**
     * Reads the previews saved under the current userId, so userId must be set above this line;
     * any parse failure yields an empty map.
     */
    var chatPreviews by mutableStateOf(runCatching {
        val persisted = JSONObject(vault.read("chat.previews.$userId") ?: "{}")
        persisted.keys().asSequence().associateWith(persisted::getString)
    }.getOrDefault(emptyMap()))
        private set
    var sessions by mutableStateOf<List<RemoteSession>>(emptyList())
        private set
    /**
     * A failing strict read counts as no stored identity.
     */
    var messagingEnabled by mutableStateOf(
        token != null &&
            runCatching { vault.readStrict("crypto.identity.$userId") != null }
                .getOrDefault(false),
    )
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var verificationDevices by mutableStateOf<List<VerificationDevice>>(emptyList())
        private set
    var ownFingerprint by mutableStateOf("")
        private set

    var mlsEnabled by mutableStateOf(
        userId.isNotBlank() && crypto.isMlsEnabled(userId),
    )
        private set
    /**
     * Starts true when MLS is off, so only MLS accounts begin unapproved.
     */
    private var mlsApproved by mutableStateOf(!mlsEnabled)
    private var mlsDirectory by mutableStateOf<MlsDirectory?>(null)
    private var mlsMigrationRoot by mutableStateOf<MlsMigrationRoot?>(null)
    private var mlsDeviceId by mutableStateOf<String?>(null)
    private val membershipSync = LinkedHashSet<String>()
    var emailDelivery by mutableStateOf("unknown")
        private set
    var verificationResendAt by mutableStateOf(0L)
        private set

    init {
        connectivity.registerDefaultNetworkCallback(networkCallback)
        if (signedIn && userId.isNotBlank()) {
            viewModelScope.launch {
                val owner = userId
                try {
                    for (row in chats.toList()) {
                        // Stop once the account changed or signed out meanwhile.
                        if (owner != userId || !signedIn) break
                        updatePreview(row.id)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notice = "Не удалось открыть локальные превью"
                }
            }
        }
        if (signedIn && userId.isNotBlank()) {
            val owner = userId
            viewModelScope.launch {
                try {
                    val saved = voices.pending(owner)
                    // Drops the loaded drafts if another account signed in, or the user signed
                    // out, while they were loading.
                    if (userId == owner && signedIn) {
                        voiceDrafts = saved
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (userId == owner) {
                        notice = "Не удалось открыть сохранённые голосовые записи"
                    }
                }
            }
        }
        viewModelScope.launch {
            try {
                // Fetched whether or not a session exists.
                val body = api.request("auth/config")
                emailDelivery = JSONObject(body).optString("emailDelivery", "unknown")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the delivery state stays "unknown".
            }
        }
        if (signedIn && mlsEnabled) {
            viewModelScope.launch {
                try {
                    // Without a token the restore is skipped silently.
                    crypto.restoreMls(userId, token ?: return@launch, chats)
                    updateMlsState()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notice = "Не удалось открыть сохранённые ключи; они не сброшены"
                }
            }
        }
        if (signedIn) {
            refresh()
        }
    }
}
