/*
 * Holds the state of a signed-in messenger client as Compose state. It drives that state from
 * server requests, an encrypted message store (crypto), a voice clip store (voices) and the
 * device's network callback. Most user actions go through the private run helper, which admits one
 * action at a time via busy, maps failures to notice and connected, and restarts the text outbox.
 * Sign-in, refresh and migration confirmation all lead to configureMessaging, which reads
 * capabilities, connects crypto, loads chats, reads media capabilities and then resumes the
 * outboxes. Background loops capture userId when they start and stop once it or signedIn changes;
 * clearSession cancels them and resets the fields.
 */
package online.cyradex.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.security.GeneralSecurityException
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Startup state is read from the vault in property initialisers, so declaration order matters.
 * token must come before signedIn, cachedMe before username and userId, and userId before
 * chatPreviews, messagingEnabled and mlsEnabled.
 */
class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = Api()
    var communityTick by mutableStateOf(0L)
        internal set
    var feedTick by mutableStateOf(0L)
        internal set

    private val vault = LocalVault(application)
    internal val crypto = CryptoRepository(application, api)
    internal val voices = VoiceRepository(application, api)
    /**
     * Holds one voice retry job per chat id. retryVoiceOutbox skips a chat whose job is still
     * active, and each job removes its own entry in its finally block.
     */
    private val voiceRetryJobs = mutableMapOf<String, Job>()
    /**
     * Starts enabled only when a session is stored and the last media capability check saved voice
     * as available. This lets voice controls show before the network answers.
     */
    var voiceEnabled by mutableStateOf(vault.read("session") != null && vault.read("media.voice.available") == "true")
        private set
    var callsEnabled by mutableStateOf(false)
        private set
    /**
     * Stays true until calls/privacy is read in configureMessaging or changed through
     * setIncomingCalls.
     */
    var allowIncomingCalls by mutableStateOf(true)
        private set
    internal var voiceDrafts by mutableStateOf<List<VoiceClip>>(emptyList())
        internal set
    var callHistory by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    /**
     * voiceCompleted sets this to the next clip to autoplay, and consumeVoiceRequest clears it.
     */
    var requestedVoiceId by mutableStateOf<String?>(null)
        private set
    /**
     * Plain shared preferences, kept apart from the vault; here they hold only the autoplay
     * setting.
     */
    private val mediaPrefs: SharedPreferences = application.getSharedPreferences("cyradex_preferences", Context.MODE_PRIVATE)
    var autoplayVoice by mutableStateOf(mediaPrefs.getBoolean("voice.autoplay", false))
        private set
    /**
     * The bearer token sent with requests; null means signed out. login stores it under the vault
     * key session and clearSession erases it.
     */
    internal var token: String? = vault.read("session")

    var signedIn by mutableStateOf(token != null)
        private set
    /**
     * The single-action guard used by run, and also polled by retryVoiceOutbox before each
     * attempt.
     */
    var busy by mutableStateOf(false)
        internal set
    /**
     * The one user-facing message; an empty string means nothing to show, and run clears it when
     * an action starts.
     */
    var notice by mutableStateOf("")
        internal set
    var connected by mutableStateOf(false)
        internal set

    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Calls internetAvailable during construction, so connectivity must be declared above this
     * line.
     */
    var hasInternet by mutableStateOf(internetAvailable())
        private set
    var syncingChats by mutableStateOf(false)
        internal set
    /**
     * Every callback event just re-reads the active network through updateNetwork instead of
     * trusting the network passed in.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateNetwork()

        override fun onLost(network: Network) = updateNetwork()

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = updateNetwork()
    }

    /**
     * A missing or malformed stored user yields an empty object, so username and userId start as
     * empty strings.
     */
    private val cachedMe = runCatching { JSONObject(vault.read("me") ?: "{}") }
        .getOrElse { JSONObject() }

    var username by mutableStateOf(if (token != null) cachedMe.optString("username") else "")
        private set
    /**
     * An empty string means no account; many vault keys embed this value, so it must be set before
     * any per-user read.
     */
    internal var userId = if (token != null) cachedMe.optString("id") else ""

    /**
     * Shows the last serialized chat list at startup. Parse failure or no session gives an empty
     * list.
     */
    var chats by mutableStateOf(if (token != null) {
        runCatching { JSONArray(vault.read("chats") ?: "[]").chats() }.getOrElse { emptyList() }
    } else emptyList())
        private set
    /**
     * The last known message list per chat. conversationMessages reads it for chats that are not
     * open, and openConversation shows it at once.
     */
    private val localMessages = mutableMapOf<String, List<ChatMessage>>()
    /**
     * Chat ids that preloadChats still has to visit, in insertion order. loadChats adds each
     * changed chat, refreshMembership adds all of them, and a visit removes them.
     */
    internal val pendingChatSync = LinkedHashSet<String>()
    /**
     * Read from a per-user key, so it depends on userId above; any read or parse failure gives an
     * empty map.
     */
    var chatPreviews by mutableStateOf(runCatching {
        val persisted = JSONObject(vault.read("chat.previews.$userId") ?: "{}")
        persisted.keys().asSequence().associateWith(persisted::getString)
    }.getOrDefault(emptyMap()))
        private set
    var sessions by mutableStateOf<List<RemoteSession>>(emptyList())
        private set
    /**
     * Starts true only with a session and a stored identity for this user; a readStrict failure
     * counts as false.
     */
    var messagingEnabled by mutableStateOf(
        token != null &&
            runCatching { vault.readStrict("crypto.identity.$userId") != null }
                .getOrDefault(false),
    )
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var verificationDevices by mutableStateOf<List<CryptoDevice>>(emptyList())
        private set
    var ownFingerprint by mutableStateOf("")
        private set

    var mlsEnabled by mutableStateOf(
        userId.isNotBlank() && crypto.isMlsEnabled(userId),
    )
        private set
    /**
     * Starts true when MLS is off, so only an enabled MLS setup can hold messaging back until
     * updateMlsState reads the real approval.
     */
    var mlsApproved by mutableStateOf(!mlsEnabled)
        private set
    var mlsDirectory by mutableStateOf<JSONObject?>(null)
        private set
    var mlsMigrationRoot by mutableStateOf<JSONObject?>(null)
        private set
    var mlsDeviceId by mutableStateOf<String?>(null)
        private set
    /**
     * Chats whose membership changed; preloadChats synchronises these even when the server cursor
     * is not ahead.
     */
    private val membershipSync = LinkedHashSet<String>()
    /**
     * Stays unknown until the unauthenticated auth/config request succeeds.
     */
    var emailDelivery by mutableStateOf("unknown")
        private set
    /**
     * Epoch milliseconds before which the UI should not offer a new verification code; 0 allows it
     * at once.
     */
    var verificationResendAt by mutableStateOf(0L)
        private set

    /**
     * The open conversation. Async paths compare it before writing messages, so a result for a
     * chat the user has left is not shown.
     */
    internal var activeChat: String? = null
    private var conversationJob: Job? = null
    private var textOutboxJob: Job? = null
    /**
     * Remembers the text last set by waiting, so preloadChats clears notice only while that text
     * is still shown.
     */
    private var waitingNotice: String? = null
    /**
     * Keeps a second pollCalls from starting while a request is in flight.
     */
    private var pollingCalls = false
    /**
     * False while configureMessaging runs or after it failed; set true once messaging, calls and
     * voice flags are final.
     */
    internal var sessionConfigured = false
    /**
     * Set in onCleared so callbacks already posted to the main thread do nothing.
     */
    private var disposed = false

    init {
        // Paired with unregisterNetworkCallback in onCleared.
        connectivity.registerDefaultNetworkCallback(networkCallback)
        // Rebuilds previews from local storage for each cached chat; a chat with no stored message
        // keeps its old preview.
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
        // owner is captured before launching, so drafts read for a previous account are not shown
        // after a switch.
        if (signedIn && userId.isNotBlank()) {
            val owner = userId
            viewModelScope.launch {
                try {
                    val saved = voices.pending(owner)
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
        // Sent without a token, so it runs even when signed out.
        viewModelScope.launch {
            try {
                val body = api.request("auth/config")
                emailDelivery = JSONObject(body).optString("emailDelivery", "unknown")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the delivery state stays "unknown".
            }
        }
        // Restores MLS state before refresh reaches the server. Without a token it does nothing,
        // and a failure leaves the stored keys in place.
        if (signedIn && mlsEnabled) {
            viewModelScope.launch {
                try {
                    crypto.restoreMls(userId, token ?: return@launch, chats)
                    updateMlsState()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notice = "Не удалось открыть сохранённые ключи; они не сброшены"
                }
            }
        }
        // refresh goes through run, so it sets busy; the launches above are independent of busy.
        if (signedIn) {
            refresh()
        }
    }

    /**
     * Compose state changes at once; apply writes the preference asynchronously.
     */
    fun setVoiceAutoplay(enabled: Boolean) {
        autoplayVoice = enabled
        mediaPrefs.edit().putBoolean("voice.autoplay", enabled).apply()
    }

    /**
     * Collects the voice clips of the open chat in message order and requests the one after the
     * finished clip. With clips a, b, c, finishing b requests c, finishing c requests null, and an
     * unknown id leaves the request unchanged.
     */
    fun voiceCompleted(id: String) {
        if (!autoplayVoice) return
        val clips =
            messages
                .mapNotNull { VoiceClip.parse(it.text) }
        val index = clips.indexOfFirst { it.id == id }
        if (index >= 0) requestedVoiceId = clips.getOrNull(index + 1)?.id
    }

    fun consumeVoiceRequest() {
        requestedVoiceId = null
    }

    fun callHistoryText(call: JSONObject): String {
        val participants = call.optJSONArray("participants")
        // This user's own participant state, or null when there is no participants array or no
        // entry for this user.
        var kind =
            (0 until (participants?.length() ?: 0))
                .map { participants!!.getJSONObject(it) }
                .firstOrNull { it.optString("userId") == userId }
                ?.optString("state")
        // Only a personal missed, rejected or busy state outranks the call's state. A participant
        // state of joined, or none, falls back to the call's own state.
        if (kind !in listOf("missed", "rejected", "busy")) {
            kind = call.optString("state")
        }
        // Any state not listed, including an empty one, gets the last label.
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
        // createdAt is in seconds and is multiplied to milliseconds. A missing value gives 0,
        // which formats as the epoch in the local time zone.
        val date =
            java.text.SimpleDateFormat(
                "dd.MM HH:mm",
                java.util.Locale.getDefault(),
            ).format(java.util.Date(call.optLong("createdAt") * 1000))
        return "$direction · $state · $date"
    }

    /**
     * The first ringing or active call that still waits for this user. An active group call counts
     * while this user's own entry is invited.
     */
    val incomingCall: JSONObject?
        get() =
            callHistory.firstOrNull {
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

    /**
     * Counts only a validated active network; no active network or no capabilities gives false.
     */
    private fun internetAvailable(): Boolean {
        val current = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return current.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Network callbacks arrive off the main thread, so the update is posted to the main looper
     * before touching Compose state.
     */
    private fun updateNetwork() {
        mainHandler.post {
            if (!disposed) {
                val available = internetAvailable()
                // A change of reachability drops the live connection state.
                if (available != hasInternet) connected = false
                hasInternet = available
                // Resumes sending queued messages when back online; retryMessageOutbox returns
                // early if its job is already running.
                if (available && signedIn) retryMessageOutbox()
            }
        }
    }

    /**
     * The request function reads token on each call, not when the controller is made. It keeps
     * working for the same user and fails with 401 once signed out.
     */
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

    /**
     * Returns an empty string, not null, when signed out, because userId is never null.
     */
    val communityOwner: String? get() = userId

    /**
     * Uses the same account-bound request wrapper as feedController.
     */
    fun spacesController(): SpacesController {
        val owner = userId
        val application = getApplication<Application>()
        return SpacesController(application, owner!!) { path, method, body ->
            if (userId != owner) throw CancellationException("Session changed")
            val value = token
            if (value == null) throw ApiFailure(401, "Войдите в аккаунт")
            val response = api.request(path, method, body, value)
            if (userId != owner || token != value) throw CancellationException("Session changed")
            response
        }
    }

    /**
     * The open chat reads the live messages state; other chats read what was last remembered
     * locally.
     */
    fun conversationMessages(chat: String): List<ChatMessage> =
        if (activeChat == chat) {
            messages
        } else {
            localMessages[chat] ?: emptyList()
        }

    /**
     * The position is stored as "index:offset". For example "12:40" gives (12, 40), while "12" or
     * "x:40" gives null.
     */
    fun scrollPosition(chat: String): Pair<Int, Int>? {
        val saved = vault.read("chat.scroll.$userId.$chat") ?: return null
        val parts = saved.split(":")
        if (parts.size != 2) return null
        val index = parts[0].toIntOrNull() ?: return null
        val offset = parts[1].toIntOrNull() ?: return null
        return index to offset
    }

    /**
     * Keyed by user and chat, so another account on the device keeps its own position.
     */
    fun saveScroll(chat: String, index: Int, offset: Int) {
        vault.write("chat.scroll.$userId.$chat", "$index:$offset")
    }

    /** Обновляет предпросмотр чата по последнему сообщению. */
    private suspend fun updatePreview(chat: String) {
        // Prefers the open chat's in-memory list and mirrors it into localMessages. Otherwise it
        // asks crypto for the latest stored message and leaves the preview unchanged when there is
        // none.
        val current = messages.takeIf { activeChat == chat }
        if (current != null) localMessages[chat] = current
        val last = current?.lastOrNull() ?: (crypto.latest(userId, chat) ?: return)
        // Voice clips show a fixed label instead of their serialized payload.
        val preview = if (VoiceClip.parse(last.text) != null) "Голосовое сообщение" else last.text
        chatPreviews = chatPreviews + (chat to preview)
        // The whole map is rewritten under the per-user key read by the chatPreviews initialiser.
        vault.write("chat.previews.$userId", JSONObject(chatPreviews).toString())
    }

    // Отправляет серверу наибольший подтверждённый seq и обнуляет счётчик непрочитанного.
    private suspend fun markRead(chat: String) {
        // Unknown chats and chats without confirmed sequence numbers send nothing.
        val row = chats.find { it.id == chat } ?: return
        // Pending messages have no server sequence yet, so they are excluded. For example, with
        // readSeq 10 and confirmed seqs 8, 11 and 12, it posts 12; if the maximum is 10, no
        // request is sent.
        val latest = messages.filter { !it.pending }.mapNotNull { it.seq }.maxOrNull() ?: return
        if (latest <= row.readSeq) return
        api.request("chats/$chat/state", "POST", JSONObject().put("readSeq", latest), token)
        // The local row changes only after the request returns, so a failed request keeps the
        // unread count.
        chats = chats.map { if (it.id == chat) it.copy(unread = 0L, readSeq = latest) else it }
    }

    // Resends queued outgoing messages with a growing, jittered pause while the same user
    // stays signed in and online.
    internal fun retryMessageOutbox() {
        // At most one outbox job runs; it is also skipped while signed out, offline or with
        // messaging disabled.
        if (textOutboxJob?.isActive == true || !signedIn || !hasInternet || !messagingEnabled) return
        val owner = userId
        textOutboxJob = viewModelScope.launch {
            // A pass that ends in a transient error waits backoff plus 0–499 ms and then doubles
            // the pause: 2, 4, 8 s and so on, capped at 60 s. A pass that completes resets the
            // pause to 2 s before the doubling, so the following pass starts from 4 s.
            var backoff = 2_000L
            while (signedIn && hasInternet && userId == owner) {
                val ownerId = owner!!
                val ids = crypto.pendingChats(ownerId)
                // The job ends as soon as crypto reports no chat with queued messages.
                if (ids.isEmpty()) return@launch
                var nextBackoff = backoff
                var attemptedChat: String? = null
                try {
                    for (id in ids) {
                        attemptedChat = id
                        // A queued chat that is missing from the current list is skipped and stays
                        // queued.
                        val chat = chats.firstOrNull { it.id == id } ?: continue
                        val authToken = token ?: return@launch
                        val synced = crypto.synchronize(ownerId, authToken, id, chat.peerId)
                        // Only the open chat's visible list is replaced; every synced chat gets a
                        // fresh preview.
                        if (activeChat == id) messages = synced
                        updatePreview(id)
                    }
                    nextBackoff = 2_000L
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: VerifyDevices) {
                    if (activeChat == attemptedChat) verificationDevices = failure.devices
                    else notice = "Откройте чат с неотправленным сообщением для проверки устройств"
                    return@launch
                } catch (failure: MlsWaiting) {
                    waiting(failure); return@launch
                } catch (failure: ApiFailure) {
                    // These statuses end the job with the server's message. Any other status, such
                    // as 500, is treated as transient and retried.
                    if (failure.status in listOf(400, 401, 403, 404, 409, 426)) {
                        notice = failure.message; return@launch
                    }
                } catch (e: Exception) {
                    // Transient failure: try again after the pause.
                }
                // Checked again before sleeping, so a pass that emptied the queue ends without a
                // pause.
                if (crypto.pendingChats(ownerId).isEmpty()) return@launch
                delay(nextBackoff + Random.nextLong(500))
                backoff = (nextBackoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    /**
     * Goes through run. The reversed flag is sent, then the list is reloaded from the server
     * instead of being changed locally.
     */
    fun togglePin(chat: String): Job? = run {
        val row = chats.find { it.id == chat } ?: return@run
        api.request("chats/$chat/state", "POST", JSONObject().put("pinned", !row.pinned), token)
        loadChats()
    }

    /**
     * Falls back to a fixed text when the error carries no message.
     */
    private fun waiting(error: MlsWaiting) {
        val text = error.message ?: "Подключаем устройства"
        waitingNotice = text
        notice = text
    }

    /**
     * Visits each id in pendingChatSync, including chats with queued messages. A chat leaves the
     * set after a successful visit or a device verification failure; MlsWaiting keeps it for the
     * next call, and other exceptions abort the remaining chats.
     */
    internal suspend fun preloadChats() {
        if (!messagingEnabled) return
        val owner = userId!!
        val protectedIds = crypto.pendingChats(owner)
        pendingChatSync.addAll(protectedIds)
        // The loop removes ids from the set, so it iterates over a copy.
        val ids = pendingChatSync.toList()
        for (id in ids) {
            val row = chats.find { it.id == id } ?: continue
            try {
                // Synchronise when the chat is queued, its membership changed, or the server is ahead of the local cursor.
                if (id in protectedIds || id in membershipSync || row.lastSeq > crypto.cursor(owner, id)) {
                    // With no token the whole method returns and the remaining ids stay pending.
                    val result = crypto.synchronize(owner, token ?: return, id, row.peerId)
                    if (activeChat == id) {
                        messages = result
                        // Marks as read only the open chat, right after its messages were
                        // replaced.
                        markRead(id)
                    }
                }
                updatePreview(id)
                pendingChatSync.remove(id)
                membershipSync.remove(id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: MlsWaiting) {
                // The chat stays in both sets, so the next preloadChats tries it again.
                waiting(error)
            } catch (error: VerifyDevices) {
                if (activeChat == id) {
                    verificationDevices = error.devices
                }
                // Only pendingChatSync is cleared here; a membership mark stays until a successful
                // visit.
                pendingChatSync.remove(id)
            }
        }
        // Clears the waiting notice only when nothing is left and that text was not replaced by
        // another message.
        if (pendingChatSync.isEmpty() && membershipSync.isEmpty() && waitingNotice == notice) {
            notice = ""
            waitingNotice = null
        }
    }

    /**
     * When MLS is enabled, messagingEnabled follows the approval and any pending device list is
     * dropped. When MLS is off, messagingEnabled is left as configureMessaging set it.
     */
    internal fun updateMlsState() {
        mlsEnabled = userId.isNotBlank() && crypto.isMlsEnabled(userId)
        mlsApproved = !mlsEnabled || crypto.mlsApproved(userId)
        mlsDirectory = crypto.mlsDirectory(userId)
        mlsMigrationRoot = crypto.mlsMigration(userId)
        mlsDeviceId = crypto.mlsDeviceId(userId)
        if (mlsEnabled) {
            messagingEnabled = mlsApproved
            verificationDevices = emptyList()
        }
    }

    /**
     * Marks all chats for a full resynchronisation, which preloadChats then consumes.
     */
    internal fun refreshMembership() {
        membershipSync.addAll(chats.map(RemoteChat::id))
        pendingChatSync.addAll(chats.map(RemoteChat::id))
    }

    /**
     * Approves a device, then re-reads the MLS state, marks every chat for resync and
     * resynchronises, all inside one run.
     */
    fun approveMlsDevice(target: JSONObject) = run {
        val authToken = token ?: return@run
        crypto.approveMls(userId, authToken, target)
        updateMlsState(); refreshMembership(); preloadChats()
    }

    fun revokeMlsDevice(target: JSONObject) = run {
        RevokeMlsDevice(target, this)()
    }

    /**
     * Confirming the migration re-runs the whole messaging setup inside run.
     */
    fun confirmMlsMigration(root: JSONObject) = run {
        val authToken = token ?: return@run
        crypto.confirmMlsMigration(userId, authToken, root)
        configureMessaging()
    }

    /**
     * Returns null and drops the action while another one runs. Otherwise it clears notice, runs
     * the action, maps each failure type to notice and connected, and in finally releases busy and
     * restarts the text outbox.
     */
    private fun run(syncChats: Boolean = false, action: suspend () -> Unit): Job? {
        if (busy) return null
        // syncingChats is true only for refresh.
        busy = true; syncingChats = syncChats
        return viewModelScope.launch {
            notice = ""
            waitingNotice = null
            try { action(); connected = true } catch (error: CancellationException) {
                throw error
            } catch (error: VerifyDevices) {
                verificationDevices = error.devices
                notice = "Сверьте коды устройств перед перепиской"
                connected = true
            } catch (error: LegacyRootConfirmation) {
                updateMlsState()
                notice = error.message ?: "Подтвердите переход аккаунта"
            } catch (error: MlsWaiting) {
                waiting(error)
                connected = true
            } catch (_: GeneralSecurityException) {
                notice = "Не удалось проверить ключи или сообщение. Переписка приостановлена"
            } catch (error: ApiFailure) {
                notice = error.message
                // Any status below 500 means the server was reached. A 401 while signed in ends
                // the local session.
                connected = error.status < 500
                if (error.status == 401 && signedIn) clearSession()
            } catch (_: Exception) {
                connected = false
                notice = "Нет соединения. Проверьте интернет или повторите позже"
            } finally {
                busy = false; syncingChats = false; retryMessageOutbox()
            }
        }
    }

    /**
     * A failure goes through run's handlers and done is not called. The same holds for the other
     * account actions below.
     */
    fun register(email: String, name: String, password: String, done: () -> Unit) = run {
        val body = JSONObject().put("email", email).put("username", name).put("password", password)
        api.request("auth/register", "POST", body)
        // The verification code may be requested again after one minute
        verificationResendAt = System.currentTimeMillis() + 60_000
        notice = "Проверьте почту и введите код из письма"
        done()
    }

    fun resendVerification(email: String) = run {
        val body = JSONObject().put("email", email)
        api.request("auth/resend-email", "POST", body)
        // Each resend restarts the one-minute wait from now.
        verificationResendAt = System.currentTimeMillis() + 60_000
        // The notice wording does not depend on whether the address was waiting for confirmation.
        notice = "Если адрес ожидает подтверждения, код отправлен. Проверьте входящие и папку «Спам»"
    }

    fun verify(code: String, done: () -> Unit) = run {
        // Surrounding spaces in the pasted code are removed before sending.
        val body = JSONObject().put("token", code.trim())
        api.request("auth/verify-email", "POST", body)
        notice = "Email подтверждён. Войдите в аккаунт"
        done()
    }

    fun recover(email: String, done: () -> Unit) = run {
        val body = JSONObject().put("email", email)
        api.request("auth/recovery", "POST", body)
        notice = "Если аккаунт существует, письмо с кодом отправлено"
        done()
    }

    fun resetPassword(code: String, password: String, done: () -> Unit) = run {
        val body = JSONObject().put("token", code.trim()).put("password", password)
        api.request("auth/reset-password", "POST", body)
        notice = "Пароль изменён. Войдите снова"
        done()
    }

    fun login(email: String, password: String, done: () -> Unit = {}) = run {
        // The device name is the manufacturer and model joined by one space.
        val body = JSONObject().put("email", email).put("password", password).put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
        val response = JSONObject(api.request("auth/login", "POST", body))
        token = response.string("token")
        // The token is stored before the user is read, and chats come from this user's stored sync
        // rows. The list can show before configureMessaging fetches changes.
        vault.write("session", token)
        signedIn = true
        val user = response.getJSONObject("user")
        vault.write("me", user.toString())
        username = user.string("username")
        userId = user.string("id")
        chats = JSONArray(vault.readStrict("chat.sync.rows.$userId") ?: "[]").chats()
        configureMessaging()
        done()
    }

    // Pages through the server's chat changes from the stored cursor, merging them into the stored rows.
    internal suspend fun loadChats() {
        // Both keys are per user, so each account keeps its own chat rows and cursor.
        val rowsKey = "chat.sync.rows.$userId"
        val cursorKey = "chat.sync.cursor.$userId"
        val rows = JSONArray(vault.readStrict(rowsKey) ?: "[]")
        val byId = linkedMapOf<String, JSONObject>()
        for (index in 0 until rows.length()) {
            rows.getJSONObject(index).also { byId[it.getString("id")] = it }
        }
        // A missing or unparsable cursor starts a full sync from 0.
        var cursor = vault.readStrict(cursorKey)?.toLongOrNull() ?: 0L
        do {
            val page = JSONObject(api.request("chats/sync?after=$cursor&limit=50", token = token))
            val remote = page.getJSONArray("items")
            // Removals are applied before the page's items, so an id listed in both ends present.
            page.optJSONArray("removed")?.let { removed ->
                for (index in 0 until removed.length()) {
                    val removedId = removed.getString(index)
                    byId.remove(removedId)
                    pendingChatSync.remove(removedId)
                }
            }
            for (index in 0 until remote.length()) {
                val item = remote.getJSONObject(index)
                val id = item.getString("id")
                byId[id] = item
                // Each changed chat is queued for preloadChats to synchronise.
                pendingChatSync += id
            }
            val next = page.getLong("nextCursor")
            // A cursor that goes back, or stays put while more pages are announced, is rejected.
            if (next < cursor || (page.getBoolean("hasMore") && next == cursor)) {
                throw GeneralSecurityException("Chat cursor did not advance")
            }
            // Rows and cursor are saved after every page, so an interrupted sync resumes from the
            // last saved page.
            val serialized = JSONArray(byId.values.toList()).toString()
            vault.writeDurable(rowsKey, serialized)
            vault.writeDurable(cursorKey, next.toString())
            // The plain chats key feeds the chats initialiser on the next start.
            vault.write("chats", serialized)
            chats = JSONArray(serialized).chats().sortedWith(
                ThenByIdComparator(ThenByLastActivityDescendingComparator(PinnedDescendingComparator())),
            )
            cursor = next
        } while (page.getBoolean("hasMore"))
    }

    /**
     * Re-reads the user from the server and rebuilds messaging state, with syncingChats shown
     * while it runs.
     */
    fun refresh(): Job? = run(syncChats = true) {
        val me = JSONObject(api.request("me", token = token))
        vault.write("me", me.toString())
        username = me.string("username")
        userId = me.string("id")
        chats = JSONArray(vault.readStrict("chat.sync.rows.$userId") ?: "[]").chats()
        configureMessaging()
    }

    /**
     * Reads the server capabilities for the session and enables messaging, calls and voice
     * accordingly, then resumes pending outboxes and registers the push token.
     */
    internal suspend fun configureMessaging() {
        // A token-less return or an exception leaves this false. Only the confirmation, approval
        // and completed paths set it back to true.
        sessionConfigured = false
        val capabilities = try {
            JSONObject(api.request("capabilities", token = token))
        } catch (e: ApiFailure) {
            // A server without this endpoint (404 or 501) is treated as reporting no capabilities,
            // so encrypted transport is off.
            if (e.status !in listOf(404, 501)) throw e
            JSONObject()
        }
        messagingEnabled = capabilities.optBoolean("encryptedTransportReady", false)
        // MLS stays on if it was enabled locally, even when the server no longer reports it.
        mlsEnabled = crypto.isMlsEnabled(userId) ||
            capabilities.optBoolean("mlsTransportReady", false)
        if (messagingEnabled || mlsEnabled) {
            try {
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
        // Waits for another device's approval. Chats are not loaded and media stays off.
        if (mlsEnabled && !mlsApproved) {
            messagingEnabled = false
            callsEnabled = false
            voiceEnabled = false
            sessionConfigured = true
            return
        }
        // Chats are loaded only after crypto is connected, so preloadChats can synchronise them.
        loadChats()
        val media = try {
            JSONObject(api.request("media/capabilities", token = token))
        } catch (e: ApiFailure) {
            // Missing media endpoints turn voice and calls off; other errors abort configuration.
            if (e.status != 404) throw e
            JSONObject()
        }
        voiceEnabled = media.optBoolean("voiceMessages")
        callsEnabled = media.optBoolean("calls")
        // Saved so the next start can show voice controls before this check runs.
        vault.write("media.voice.available", voiceEnabled.toString())
        if (callsEnabled) {
            val privacy = JSONObject(api.request("calls/privacy", token = token))
            allowIncomingCalls = privacy.optBoolean("allowIncoming", true)
        }
        sessionConfigured = true
        preloadChats()
        retryMessageOutbox()
        voiceDrafts = voices.pending(userId)
        // Restarts one retry job per chat that has clips marked for sending.
        voiceDrafts.filter { it.sendRequested }.map { it.chat }.distinct().forEach { retryVoiceOutbox(it) }
        // Push registration runs only when Firebase is initialised. It uses the token current at
        // callback time and skips registration if signed out by then.
        if (FirebaseApp.getApps(getApplication()).isNotEmpty()) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
            vault.write("push.token", pushToken)
            token?.let { authToken -> viewModelScope.launch { registerPushDevice(this@CyradexViewModel, pushToken, authToken) } }
        }
        }
    }

    /**
     * Reconnect loop for the realtime stream. It runs while signed in and online, and returns on a
     * 401 or a missing token.
     */
    suspend fun followUpdates() {
        // Shared with FollowUpdatesCollector through a LongRef, so the pause is one value seen
        // both here and inside collection.
        val delayMs = Ref.LongRef().apply { element = 1000L }
        while (signedIn && hasInternet) {
            val authToken = token ?: return
            try {
                RealtimeUpdates.events(authToken).collect(FollowUpdatesCollector(this, delayMs))
                // A stream that ends normally also counts as disconnected and is reopened after
                // the pause.
                connected = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: VerifyDevices) {
                verificationDevices = e.devices
                notice = "Сверьте коды устройств перед перепиской"
            } catch (e: GeneralSecurityException) {
                notice = "Не удалось проверить ключи или сообщение. Переписка приостановлена"
            } catch (e: ApiFailure) {
                // Only a 401 ends the loop; other server errors are retried.
                if (e.status == 401) {
                    clearSession()
                    return
                }
            } catch (_: Exception) {
                connected = false
            }
            // Wait with jitter, then double the reconnect delay up to one minute.
            delay(delayMs.element + Random.nextLong(0, 500L))
            // Starting at 1000 ms: 2000, 4000, … 32000, then capped at 60000 ms.
            delayMs.element = (delayMs.element * 2).coerceAtMost(60000L)
        }
    }

    /**
     * Closing a chat that is not the active one does nothing.
     */
    fun closeConversation(id: String) {
        if (activeChat == id) {
            activeChat = null
            conversationJob?.cancel()
        }
    }

    fun setIncomingCalls(allow: Boolean) = run {
        api.request("calls/privacy", "POST", JSONObject().put("allowIncoming", allow), token)
        // The local flag changes only after the server accepts the setting.
        allowIncomingCalls = allow
    }

    internal fun pollCalls() {
        // Polls only while signed in with calls enabled, and never twice at once.
        if (!signedIn || !callsEnabled || pollingCalls) return
        pollingCalls = true
        viewModelScope.launch {
            try {
                val response = api.request("calls", token = token)
                val calls = JSONArray(response)
                // The server list replaces the whole history.
                callHistory = (0 until calls.length()).map { index -> calls.getJSONObject(index) }
            } catch (e: CancellationException) {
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
        // Removes the call locally only after the server accepted the rejection.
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
            // The package-qualified name calls the top-level function, not this member of the same
            // name.
            online.cyradex.android.finishRecording(started, cancel, this@CyradexViewModel, chat, wave, send, recorder, done)
        }
    }

    fun finishVoice(
        chat: String,
        recorder: OpusRecorder,
        wave: List<Int>,
        recording: MutableState<Boolean>,
        finishing: MutableState<Boolean>,
        locked: MutableState<Boolean>,
        paused: MutableState<Boolean>,
        startJob: MutableState<Job?>,
        confirm: Boolean,
        autoStop: Boolean = false,
    ) {
        // Send sends, Stop keeps a draft, Cancel discards.
        if (!recording.value || finishing.value) return
        // The flags are reset before the asynchronous finish. finishing blocks a second call until
        // done resets it.
        recording.value = false; locked.value = false; paused.value = false; finishing.value = true
        // confirm sends. With neither confirm nor autoStop the clip is cancelled, so an automatic
        // stop keeps it as a draft. The wave is copied because the caller's list may change.
        finishRecording(chat, recorder, startJob.value, wave.toList(), confirm, !confirm && !autoStop) {
            finishing.value = false
        }
    }

    fun saveVoice(chatId: String, file: File, duration: Long, wave: List<Int>, send: Boolean) {
        viewModelScope.launch {
            try {
                // On success the drafts list is re-read. With send set, only this clip is
                // requested for sending.
                val clip = voices.save(userId!!, chatId, file, duration, wave)
                voiceDrafts = voices.pending(userId!!)
                if (send) sendVoices(chatId, clip.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // If saving fails, the recorded file is deleted.
                file.delete()
                notice = "Не удалось сохранить запись. Проверьте свободное место"
            }
        }
    }

    fun sendVoices(chatId: String, clipId: String? = null) {
        val owner = userId
        viewModelScope.launch {
            try {
                // Marks clips for sending in the store first, so the request survives even if the
                // upload never starts.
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

    // Keeps resending the chat's requested voice clips while the same user stays signed in,
    // doubling the pause between attempts up to one minute.
    private fun retryVoiceOutbox(chatId: String) {
        // At most one retry job per chat; a running job already covers new requests.
        val existing = voiceRetryJobs[chatId]
        if (existing?.isActive == true) return
        val requestedByUserId = userId
        voiceRetryJobs[chatId] =
            viewModelScope.launch {
                // Starts at 2 s and doubles after each attempt that leaves clips pending: 2, 4, 8
                // s and so on, capped at 60 s.
                var delayMs = VOICE_OUTBOX_FLUSH_AFTER_MS
                try {
                    while (signedIn && requestedByUserId == userId) {
                        val stillPending = voices.pending(requestedByUserId!!).any { it.chat == chatId && it.sendRequested }
                        if (!stillPending) break
                        // Waits in 500 ms steps until no other run action is active and the
                        // network is back.
                        while (busy || !hasInternet) delay(500)
                        // Goes through run for its error handling. If run returns null because
                        // another action just started, no attempt is made this round.
                        this@CyradexViewModel.run { retryVoiceOutboxSend(chatId) }?.join()
                        // A device verification prompt stops the retries; confirmDevices starts
                        // them again.
                        if (verificationDevices.isNotEmpty()) break
                        val stillPendingAfterAttempt = voices.pending(requestedByUserId!!).any { it.chat == chatId && it.sendRequested }
                        if (!stillPendingAfterAttempt) break
                        delay(delayMs)
                        delayMs = (delayMs * 2).coerceAtMost(60_000L)
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    notice = "Запись сохранена. Отправка продолжится после подключения"
                } finally {
                    // Runs on every exit, so a later request can start a new job for this chat.
                    voiceRetryJobs.remove(chatId)
                }
            }
    }

    private suspend fun CyradexViewModel.retryVoiceOutboxSend(chatId: String) {
        // Delegates one send attempt for the chat to RetryVoiceOutboxFlush.
        RetryVoiceOutboxFlush(this, chatId)()
    }

    // Sends the chat's voice clips that were marked for sending, or only the one with the given id.
    internal suspend fun flushVoices(chatId: String, onlyId: String? = null) {
        // Only clips marked for sending in this chat, or only the given clip when onlyId is set.
        val ready = voices.pending(userId).filter {
            it.chat == chatId && it.sendRequested && (onlyId == null || it.id == onlyId)
        }
        ready.forEach { clip ->
            val chat = chats.firstOrNull { it.id == clip.chat } ?: return@forEach
            // The token is re-read before each step. A sign-out ends the whole method and leaves
            // the clip pending.
            val validateToken = token ?: return
            crypto.validateDevices(userId, validateToken, chat.id, chat.peerId)
            val uploadToken = token ?: return
            voices.upload(userId, uploadToken, clip)
            val sendToken = token ?: return
            crypto.queue(userId, sendToken, chat.id, chat.peerId, clip.message(), clip.id)
            val syncToken = token ?: return
            val synchronized = crypto.synchronize(userId, syncToken, chat.id, chat.peerId)
            // The clip leaves the pending store only after validation, upload, queueing and
            // synchronisation all succeeded. A failure before this point keeps it for the next
            // attempt.
            voices.removePending(userId, clip)
            voiceDrafts = voices.pending(userId)
            if (activeChat == chat.id) messages = synchronized
        }
    }

    internal fun deleteVoiceDraft(clip: VoiceClip): Job? = run {
        online.cyradex.android.deleteVoiceDraft(this@CyradexViewModel, clip)
    }
    /**
     * Throws an IllegalStateException with a sign-in message when there is no token.
     */
    internal suspend fun prepareVoice(clip: VoiceClip): File = voices.playback(
        userId,
        token ?: error("Войдите снова"),
        clip
    )

    /**
     * Playback positions are stored per user and clip id.
     */
    fun voicePosition(id: String): Int = voices.position(userId, id)
    fun saveVoicePosition(id: String, position: Int) = voices.savePosition(userId, id, position)

    fun openConversation(chat: String) {
        // Cancels loading of the previous chat. The new chat's remembered messages show at once
        // while fresh data loads.
        conversationJob?.cancel(); activeChat = chat
        val rememberedMessages = localMessages[chat]
        messages = rememberedMessages.orEmpty(); verificationDevices = emptyList()
        val owner = userId
        conversationJob = viewModelScope.launch {
            try {
                val localUser = checkNotNull(owner)
                val localMessagesResult = crypto.cached(localUser, chat)
                // Dropped if the user switched chat or account while the cache was read.
                if (activeChat != chat || userId != owner) return@launch
                messages = localMessagesResult; localMessages[chat] = localMessagesResult
                if (hasInternet && messagingEnabled) {
                    // Pending voice clips are sent before the chat is synchronised, so the synced
                    // list includes them.
                    if (voiceEnabled) flushVoices(chat)
                    val authToken = token ?: return@launch
                    // first throws when the chat is missing from the list. The generic handler
                    // then marks the client disconnected.
                    val peerId = chats.first { it.id == chat }.peerId
                    val synced = crypto.synchronize(localUser, authToken, chat, peerId)
                    if (activeChat != chat || userId != owner) return@launch
                    messages = synced; updatePreview(chat); markRead(chat)
                }
            } catch (e: CancellationException) {
                // Cancellation must reach the coroutine machinery.
                throw e
            } catch (e: VerifyDevices) {
                if (activeChat == chat) verificationDevices = e.devices
            } catch (e: ApiFailure) {
                notice = e.message
            } catch (e: MlsWaiting) {
                waiting(e); connected = true
            } catch (e: GeneralSecurityException) {
                notice = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"
            } catch (e: Exception) {
                connected = false
            }
        }
    }

    /**
     * Only queues the message locally and shows the cached list. Actual delivery happens in the
     * outbox job started at the end.
     */
    fun sendMessage(chat: String, text: String, queued: () -> Unit): Job? = run {
        if (!messagingEnabled) return@run
        val localUser = checkNotNull(userId); val authToken = token ?: return@run
        val peerId = chats.first { it.id == chat }.peerId
        crypto.queue(localUser, authToken, chat, peerId, text)
        // The draft is cleared only after the message was queued successfully.
        saveDraft(chat, ""); queued(); messages = crypto.cached(checkNotNull(userId), chat)
        updatePreview(chat); retryMessageOutbox()
    }

    /** Доверить устройствам из проверки, повторить отправку и заново синхронизировать чат. */
    fun confirmDevices(chat: String) = run {
        // Trusts the devices shown for the check, then resumes both outboxes before the list is
        // cleared and the chat is synced again.
        crypto.trust(userId, chat, verificationDevices)
        retryMessageOutbox()
        verificationDevices = emptyList()
        notice = ""
        retryVoiceOutbox(chat)
        val currentToken = token ?: return@run
        // Throws if the chat is no longer in the list; run then reports a connection error.
        val remoteChat = chats.first { it.id == chat }
        messages = crypto.synchronize(userId, currentToken, chat, remoteChat.peerId)
    }

    fun createChat(name: String, done: () -> Unit) = run {
        // Surrounding spaces in the name are removed; the list is reloaded from the server before
        // done.
        api.request("chats", "POST", JSONObject().put("username", name.trim()), token)
        loadChats()
        done()
    }

    fun loadSessions() = run {
        val items = JSONArray(api.request("sessions", token = token))
        // Keeps the server's order.
        sessions = List(items.length()) {
            val session = items.getJSONObject(it)
            RemoteSession(session.string("id"), session.string("deviceName"), session.getBoolean("current"))
        }
    }

    fun revoke(session: RemoteSession) = run {
        api.request("sessions/${session.id}", "DELETE", token = token)
        // Revoking this device's own session signs out locally; otherwise only that entry is
        // removed from the list.
        if (session.current) clearSession() else sessions = sessions.filterNot { it.id == session.id }
    }

    fun logout() = run {
        val items = JSONArray(api.request("sessions", token = token))
        // Only the first session marked as current is removed on the server.
        val current = List(items.length()) { items.getJSONObject(it) }.firstOrNull { it.getBoolean("current") }
        // If no current session is found, only the local session is cleared. If the DELETE fails,
        // run handles the error and clearSession is skipped unless the status is 401.
        if (current != null) api.request("sessions/${current.string("id")}", "DELETE", token = token)
        clearSession()
    }

    fun deleteAccount(password: String) = run {
        // Local data is removed only after the server accepts the password.
        api.request("account/delete", "POST", JSONObject().put("password", password), token)
        crypto.deleteOwner(userId)
        voices.deleteOwner(userId)
        MessageDatabase(getApplication(), vault, "cyradex_communities.db").use { it.deleteOwner(userId) }
        vault.removePrefix("draft.$userId.")
        clearSession()
        notice = "Аккаунт удалён"
    }

    /**
     * An empty string means no draft.
     */
    fun draft(chatId: String): String = vault.read("draft.$userId.$chatId") ?: ""

    fun saveDraft(chatId: String, text: String) {
        // Drafts longer than 8000 characters are cut to that length.
        vault.write("draft.$userId.$chatId", text.take(8_000))
    }

    internal fun clearSession() {
        // Called while userId is still set, so crypto can drop that user's session state.
        crypto.invalidateSession(userId)
        waitingNotice = null
        mlsEnabled = false
        mlsApproved = true
        mlsDirectory = null
        mlsMigrationRoot = null
        mlsDeviceId = null
        membershipSync.clear()
        textOutboxJob?.cancel()
        conversationJob?.cancel()
        sessionConfigured = false
        localMessages.clear()
        chatPreviews = emptyMap()
        // Copies the jobs before cancelling them, then clears the map.
        voiceRetryJobs.values.toList().forEach { it.cancel() }; voiceRetryJobs.clear()
        token = null
        // Only session, me and chats are erased here. Per-user entries such as drafts, scroll
        // positions and chat sync rows stay, so signing in again as the same user reuses them.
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
        // Set before unregistering, so network updates already posted to the main thread are
        // ignored.
        disposed = true
        connectivity.unregisterNetworkCallback(networkCallback)
        crypto.close()
        super.onCleared()
    }
}

/**
 * First pause of each voice retry loop, in milliseconds.
 */
private const val VOICE_OUTBOX_FLUSH_AFTER_MS = 2_000L
data class ChatCardPreview(val text: String, val time: String)
private data class PairingInstructions(val token: String, val fingerprint: String, val expiresAt: Long)
