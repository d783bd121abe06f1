package online.cyradex.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONObject

class CyradexViewModel(application: Application) : AndroidViewModel(application) {

    var activeChat: String? = null
    private var waitingNotice: String? = null

    lateinit var api: Api
    lateinit var crypto: CryptoRepository
    var token: String? = null
    var userId: String? = null
    val pendingChatSync = LinkedHashSet<String>()

    fun togglePin(chat: String): Job = run {
        val row = chats.find { it.id == chat } ?: return@run
        api.request("chats/$chat/state", "POST", JSONObject().put("pinned", !row.pinned), token)
        loadChats()
    }

    /**
     * The text is remembered so the cleanup in preloadChats can tell whether the notice is still
     * this one.
     */
    private fun waiting(error: MlsWaiting) {
        val text = error.message ?: "Подключаем устройства"
        waitingNotice = text
        notice = text
    }

    suspend fun preloadChats() {
        if (!messagingEnabled) return
        val owner = userId!!
        val protectedIds = crypto.pendingChats(owner)
        pendingChatSync.addAll(protectedIds)
        // Iterate over a copy, because the loop removes ids from pendingChatSync and changing the
        // set while iterating it would throw ConcurrentModificationException.
        val ids = pendingChatSync.toList()
        for (id in ids) {
            // Chats not in the loaded list stay queued for a later pass.
            val row = chats.find { it.id == id } ?: continue
            try {
                // Synchronise when the chat is queued, its membership changed, or the server is ahead of the local cursor.
                if (id in protectedIds || id in membershipSync || row.lastSeq > crypto.cursor(owner, id)) {
                    // Without a token the whole pass stops, leaving the remaining ids queued.
                    val result = crypto.synchronize(owner, token ?: return, id, row.peerId)
                    if (activeChat == id) {
                        messages = result
                        markRead(id)
                    }
                }
                updatePreview(id)
                pendingChatSync.remove(id)
                membershipSync.remove(id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: MlsWaiting) {
                waiting(error)
            } catch (error: VerifyDevices) {
                if (activeChat == id) {
                    verificationDevices = error.devices
                }
                pendingChatSync.remove(id)
            }
        }
        // Clear the notice only if it is still the waiting text, so a notice set elsewhere is not
        // erased.
        if (pendingChatSync.isEmpty() && membershipSync.isEmpty() && waitingNotice == notice) {
            notice = ""
            waitingNotice = null
        }
    }

    var sessions by mutableStateOf<List<RemoteSession>>(emptyList())
        private set
    var messagingEnabled by mutableStateOf(false)
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var verificationDevices by mutableStateOf<List<CryptoDevice>>(emptyList())
        private set
    var ownFingerprint by mutableStateOf<String?>(null)
        private set
    var mlsEnabled by mutableStateOf(false)
        private set
    var mlsApproved by mutableStateOf(false)
        private set
    var mlsDirectory by mutableStateOf<JSONObject?>(null)
        private set
    var mlsMigrationRoot by mutableStateOf<JSONObject?>(null)
        private set
    var mlsDeviceId by mutableStateOf<String?>(null)
        private set
    private val membershipSync = LinkedHashSet<String>()
}
