package online.cyradex.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// MLS device approval, revocation and migration actions, the refresh of MLS state and
// membership, the email and verification-resend state, and the guarded runner that
// wraps each action and sets the notice and connection state from its outcome.
class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    internal val crypto = CryptoRepository(application)
    internal var token: String? = null
    internal var userId: String = ""
    internal val pendingChatSync = linkedSetOf<String>()
    /**
     * Linked sets drop duplicate chat ids and keep their insertion order.
     */
    private val membershipSync = linkedSetOf<String>()
    private var waitingNotice: String? = null

    internal fun updateMlsState() {
        mlsEnabled = userId.isNotBlank() && crypto.isMlsEnabled(userId)
        // When MLS is off, this is true so approval never blocks messaging.
        mlsApproved = !mlsEnabled || crypto.mlsApproved(userId)
        mlsDirectory = crypto.mlsDirectory(userId)
        mlsMigrationRoot = crypto.mlsMigration(userId)
        mlsDeviceId = crypto.mlsDeviceId(userId)
        // Messaging and verification devices are only changed here while MLS is enabled.
        if (mlsEnabled) {
            messagingEnabled = mlsApproved
            verificationDevices = emptyList()
        }
    }

    internal fun refreshMembership() {
        membershipSync.addAll(chats.map(RemoteChat::id))
        pendingChatSync.addAll(chats.map(RemoteChat::id))
    }

    fun approveMlsDevice(target: JSONObject) = run {
        // With no token the action ends quietly with no notice.
        val authToken = token ?: return@run
        crypto.approveMls(userId, authToken, target)
        updateMlsState(); refreshMembership(); preloadChats()
    }

    fun revokeMlsDevice(target: JSONObject) = run {
        val authToken = token ?: return@run
        crypto.revokeMls(userId, authToken, target)
        updateMlsState(); refreshMembership(); preloadChats()
    }

    fun confirmMlsMigration(root: JSONObject) = run {
        val authToken = token ?: return@run
        crypto.confirmMlsMigration(userId, authToken, root)
        configureMessaging()
    }

    var emailDelivery by mutableStateOf<String?>(null)
        private set
    var verificationResendAt by mutableStateOf(0L)
        private set

    private fun run(syncChats: Boolean = false, action: suspend () -> Unit): Job? {
        // Only one action runs at a time: a call made while another is busy is dropped and returns
        // null, not queued.
        if (busy) return null
        busy = true; isSyncingChats = syncChats
        return viewModelScope.launch {
            notice = ""
            waitingNotice = null
            // Cancellation is rethrown so a cancelled coroutine is not reported as a failure or a
            // lost connection.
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
                // Statuses below 500 count as connected, so a rejected request does not show the
                // offline state.
                connected = error.status < 500
                if (error.status == 401 && signedIn) clearSession()
            } catch (_: Exception) {
                connected = false
                notice = "Нет соединения. Проверьте интернет или повторите позже"
            } finally {
                // This runs on every outcome, so busy is always released and the outbox retry
                // happens even after an error.
                busy = false; isSyncingChats = false; retryMessageOutbox()
            }
        }
    }

}
