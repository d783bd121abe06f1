package online.cyradex.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

class CyradexViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val api = Api()
    private val vault = LocalVault(application)
    private val mediaPrefs = application.getSharedPreferences("media", Context.MODE_PRIVATE)

    private val localMessages = mutableMapOf<String, MutableList<ChatMessage>>()

    private var token: String? = null
    var signedIn by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set

    var connected by mutableStateOf(false)
        private set
    private val connectivity =
        application.getSystemService(ConnectivityManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    var hasInternet by mutableStateOf(internetAvailable())
        private set
    var syncingChats by mutableStateOf(false)
        private set
    var username by mutableStateOf<String?>(null)
        private set
    private var userId: String? = null
    var chats by mutableStateOf(listOf<RemoteChat>())
        private set
    var chatPreviews by mutableStateOf(mapOf<String, String>())
        private set
    private var activeChat: String? = null
    private var disposed = false

    var voiceEnabled by mutableStateOf(
        mediaPrefs.getBoolean("voice.enabled", true),
    )
        private set

    var callsEnabled by mutableStateOf(
        mediaPrefs.getBoolean("calls.enabled", true),
    )
        private set

    var autoplayVoice by mutableStateOf(
        mediaPrefs.getBoolean("voice.autoplay", true),
    )
        private set

    var allowIncomingCalls by mutableStateOf(
        mediaPrefs.getBoolean("calls.incoming", true),
    )
        private set

    var voiceDrafts by mutableStateOf(emptyList<VoiceClip>())
        private set
    var callHistory by mutableStateOf(emptyList<JSONObject>())
        private set
    var requestedVoiceId by mutableStateOf<String?>(null)
        private set
    var feedTick by mutableStateOf(0L)
        private set
    var communityTick by mutableStateOf(0L)
        private set

    fun setVoiceAutoplay(enabled: Boolean) {
        autoplayVoice = enabled
        mediaPrefs.edit().putBoolean("voice.autoplay", enabled).apply()
    }

    fun voiceCompleted(id: String) {
        if (!autoplayVoice) return
        val allMessages = messages
        val clips =
            allMessages
                .mapNotNull { VoiceClip.parse(it.text) }
        val index = clips.indexOfFirst { it.id == id }
        // This requests the clip after the finished one. After the last clip, getOrNull gives
        // null, which ends autoplay.
        if (index >= 0) requestedVoiceId = clips.getOrNull(index + 1)?.id
    }

    fun consumeVoiceRequest() {
        requestedVoiceId = null
    }

    fun callHistoryText(call: JSONObject): String {
        val participants = call.optJSONArray("participants")
        var kind =
            (0 until (participants?.length() ?: 0))
                .map { participants!!.getJSONObject(it) }
                .firstOrNull { it.optString("userId") == userId }
                ?.optString("state")
        // The user's own participant state wins only for missed, rejected or busy. For example, if
        // the user is "joined" in an "active" call, the call-level "active" is shown instead.
        if (kind !in listOf("missed", "rejected", "busy")) {
            kind = call.optString("state")
        }
        val state =
            when (kind) {
                "ringing" -> "Вызов"
                "active" -> "В разговоре"
                "rejected" -> "Отклонён"
                "busy" -> "Занято"
                "missed" -> "Пропущен"
                else -> "Завершён"
            }
        val direction =
            if (call.optString("callerId") == userId) {
                "Исходящий"
            } else {
                "Входящий"
            }
        val date =
            java.text.SimpleDateFormat(
                "dd.MM HH:mm",
                java.util.Locale.getDefault(),
            ).format(java.util.Date(call.optLong("createdAt") * 1000))
        return "$direction · $state · $date"
    }

    val incomingCall: JSONObject?
        get() =
            callHistory.firstOrNull {
                // Only ringing or active calls in which the current user is still invited count as
                // incoming.
                it.optString("state") in listOf("ringing", "active") &&
                    it.optJSONArray("participants").let { participants ->
                        // Group calls list their participants; one-to-one calls only name the callee.
                        if (participants != null) {
                            (0 until participants.length()).any { index ->
                                val item = participants.getJSONObject(index)
                                item.optString("userId") == userId &&
                                    item.optString("state") == "invited"
                            }
                        } else {
                            it.optString("calleeId") == userId &&
                                it.optString("state") == "ringing"
                        }
                    }
            }

    private fun internetAvailable(): Boolean {
        // A missing active network or missing capabilities counts as offline. Only a validated
        // network counts as having internet, not one that is merely connected.
        val current = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return current.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun updateNetwork() {
        // The work is posted to the main looper so the Compose state is written on the main
        // thread. The disposed flag skips the work once the model is torn down.
        mainHandler.post {
            if (!disposed) {
                val available = internetAvailable()
                // A change of reachability drops the live connection state.
                if (available != hasInternet) connected = false
                hasInternet = available
                // The outbox is retried only when the network is validated and a session exists.
                if (available && signedIn) retryMessageOutbox()
            }
        }
    }

    fun feedController(): FeedController {
        val owner = userId
        val application = getApplication<Application>()
        // Responses are dropped when the account or session changed meanwhile.
        return FeedController(application, owner!!) { path, method, body ->
            if (userId != owner) throw CancellationException("Session changed")
            val value = token
            if (value == null) throw ApiFailure(401, "Войдите в аккаунт")
            val response = api.request(path, method, body, value)
            if (userId != owner || token != value) throw CancellationException("Session changed")
            response
        }
    }

    val communityOwner: String? get() = userId

    fun spacesController(): SpacesController {
        val owner = userId
        val application = getApplication<Application>()
        val currentApi = api
        // This follows the same session guard as feedController: the userId is checked before the
        // call, and both userId and token are checked after it, so stale responses are cancelled.
        return SpacesController(application, owner!!) { path, method, body ->
            if (userId != owner) throw CancellationException("Session changed")
            val value = token
            if (value == null) throw ApiFailure(401, "Войдите в аккаунт")
            val response = currentApi.request(path, method, body, value)
            if (userId != owner || token != value) throw CancellationException("Session changed")
            response
        }
    }

    fun conversationMessages(chat: String): List<ChatMessage> =
        if (activeChat == chat) {
            messages
        } else {
            localMessages[chat] ?: emptyList()
        }

    fun scrollPosition(chat: String): Pair<Int, Int>? {
        val saved = vault.read("chat.scroll.$userId.$chat") ?: return null
        val parts = saved.split(":")
        // A malformed saved value gives null instead of throwing.
        if (parts.size != 2) return null
        val index = parts[0].toIntOrNull() ?: return null
        val offset = parts[1].toIntOrNull() ?: return null
        return index to offset
    }

    fun saveScroll(chat: String, index: Int, offset: Int) {
        vault.write("chat.scroll.$userId.$chat", "$index:$offset")
    }
}
