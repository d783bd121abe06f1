package online.cyradex.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.util.LinkedHashSet

class CyradexViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Properties initialize in declaration order, and the fields below read from the vault, so it
     * must stay first.
     */
    private val vault = LocalVault(application)
    private var token: String? = vault.token()
    /**
     * Signed-in state starts from whether a stored token existed at construction.
     */
    private var signedIn by mutableStateOf(token != null)
    private var busy by mutableStateOf(false)
    private var notice by mutableStateOf<String?>(null)
    private var connected by mutableStateOf(false)
    /**
     * Assumed online until the first network callback says otherwise.
     */
    private var hasInternet by mutableStateOf(true)
    private var syncingChats by mutableStateOf(false)

    // The callback only records the transition on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post { hasInternet = true }
        }

        override fun onLost(network: Network) {
            mainHandler.post { hasInternet = false }
        }
    }

    private val cachedMe: JSONObject? = vault.profile()
    private var username by mutableStateOf(vault.username())
    private var userId: String? = vault.userId()

    private var chats by mutableStateOf(vault.chats())
    /**
     * Loaded once from the chats present at construction. Later changes to chats do not reload it.
     */
    private val localMessages: Map<String, List<ChatMessage>> = vault.messages(chats)
    // Chats waiting for a private history repair.
    private val pendingChatSync = vault.chatSyncPendingIds()
    private var chatPreviews by mutableStateOf(vault.previews())
    private var sessions by mutableStateOf<List<JSONObject>>(emptyList())
    private var messagingEnabled by mutableStateOf(true)

    /**
     * The lambda reads the token on each call, so a token changed later is used without rebuilding
     * the client.
     */
    private val api = Api { token }
    private var communityTick by mutableStateOf(0)
    private var feedTick by mutableStateOf(0)
    private val crypto = CryptoRepository(vault, api)
    /**
     * Falls back to the stored id while userId is still null.
     */
    private val voices = VoiceRepository(application, api) { userId ?: vault.userId() }
    private val voiceRetryJobs = mutableMapOf<String, Job>()

    private var voiceEnabled by mutableStateOf(true)
    private var callsEnabled by mutableStateOf(true)

    private var allowIncomingCalls by mutableStateOf(true)

    private var voiceDrafts by mutableStateOf(vault.voiceDrafts())
    private var callHistory by mutableStateOf(vault.calls())
    private var requestedVoiceId by mutableStateOf<String?>(null)
    private val mediaPrefs = application.getSharedPreferences("cyradex_media_prefs", android.content.Context.MODE_PRIVATE)

    // Autoplay is enabled only when the preference has never been saved.
    // An explicit false remains false.
    private var autoplayVoice by mutableStateOf(mediaPrefs.getBoolean("autoplay_voice", true))

    private var activeChat: String? = null
    private var conversationJob: Job? = null
    private var textOutboxJob: Job? = null
    private var waitingNotice: String? = null
    private var pollingCalls = false
    private var sessionConfigured = false
    private var disposed = false

    private var messages by mutableStateOf<List<ChatMessage>>(emptyList())
    private var verificationDevices by mutableStateOf<List<String>>(emptyList())

    private var ownFingerprint by mutableStateOf<String?>(null)
    private var mlsEnabled by mutableStateOf(false)
    private var mlsApproved by mutableStateOf(false)
    private var mlsDirectory by mutableStateOf<List<String>>(emptyList())
    private var mlsMigrationRoot by mutableStateOf<String?>(null)
    private var mlsDeviceId by mutableStateOf<String?>(null)
    /**
     * Keeps insertion order and holds each id only once.
     */
    private val membershipSync = LinkedHashSet<String>()
    private var emailDelivery by mutableStateOf<String?>(null)
    private var verificationResendAt by mutableStateOf(0L)
}
