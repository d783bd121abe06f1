package online.cyradex.android

import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.cyradex.crypto.FrameHeader
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.SealedMessage
import org.json.JSONArray
import org.json.JSONObject

class CryptoRepository(
    private val api: Api,
    private val vault: LocalVault,
    private val database: MessageDatabase,
) {
    // Serialises access to the local crypto identity.
    private val mutex = Mutex()
    private val registrations = ConcurrentHashMap<String, String>()

    private suspend fun devices(owner: String, token: String, chat: String): List<CryptoDevice> {
        val response = JSONArray(api.request("chats/$chat/devices", token = token))
        val devices = (0 until response.length()).map { parseDevice(response.getJSONObject(it)) }
        // The whole directory is rejected if it holds more than 32 devices or repeats an id, so
        // later lookups by id are unambiguous.
        if (devices.size > 32 ||
            devices.map(CryptoDevice::id).toSet().size != devices.size
        ) throw GeneralSecurityException("Invalid device directory")
        devices.forEach { allowedOwner(owner, chat, it) }
        // If our device is missing from the directory, the cached registration is dropped so that
        // the next attempt starts by re-registering.
        val own = devices.firstOrNull { it.id == local(owner).id } ?: run {
            registrations.remove(owner)
            throw ApiFailure(409, "Подключите устройство заново")
        }
        // Our own entry must name the owner and carry the fingerprint of the local identity.
        if (own.userId != owner || own.fingerprint != MessageCrypto.fingerprint(
                MessageCrypto.publicIdentity(local(owner).secrets)
            )
        ) throw GeneralSecurityException("Own identity changed")
        // The directory is persisted only after every check has passed.
        vault.writeDurable("crypto.devices.$owner.$chat", response.toString())
        return devices
    }

    private fun requireTrusted(owner: String, chat: String, devices: List<CryptoDevice>) {
        devices.forEach { allowedOwner(owner, chat, it) }
        val local = local(owner)
        val pinned = pins(owner, chat)
        if (devices.any {
            it.id == local.id && (
                it.userId != owner ||
                    it.fingerprint != MessageCrypto.fingerprint(
                        MessageCrypto.publicIdentity(local.secrets)
                    )
                )
        }) throw GeneralSecurityException("Own device identity mismatch")
        // Every device except our own must match its pin exactly as "userId:fingerprint". Unpinned
        // devices and changed pins both go back to the caller for verification, with pinned
        // marking a device that had a pin before.
        val pending = devices.filterNot { it.id == local.id && it.userId == owner }.filter {
            pinned.optString(it.id) != "${it.userId}:${it.fingerprint}"
        }.map { it.copy(pinned = pinned.has(it.id)) }
        if (pending.isNotEmpty()) throw VerifyDevices(pending)
    }

    suspend fun cached(owner: String, chat: String) = withContext(Dispatchers.IO) {
        database.list(owner, chat)
    }
    // Newest persisted message of the chat.
    suspend fun latest(owner: String, chat: String) = withContext(Dispatchers.IO) {
        database.latest(owner, chat)
    }
    suspend fun pendingChats(owner: String) = withContext(Dispatchers.IO) {
        database.pendingChats(owner)
    }
    suspend fun cursor(owner: String, chat: String) = withContext(Dispatchers.IO) {
        // With MLS, the cursor lives in the sealed ledger record, and a missing record reads as 0.
        if (isMlsEnabled(owner)) database.sealedRecord(
            owner,
            "mls/${local(owner).id}/$chat/ledger",
        )?.let { JSONObject(it).optLong("cursor") } ?: 0L else database.cursor(owner, chat)
    }
    suspend fun ownFingerprint(owner: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            MessageCrypto.displayFingerprint(
                MessageCrypto.publicIdentity(local(owner).secrets)
            )
        }
    }

    private fun json(frame: SealedMessage) = JSONObject().put("chatId", frame.header.chatId)
        .put("messageId", frame.header.messageId).put("senderUserId", frame.header.senderUserId)
        .put("senderDeviceId", frame.header.senderDeviceId)
        .put("recipientUserId", frame.header.recipientUserId)
        .put("recipientDeviceId", frame.header.recipientDeviceId)
        .put("senderFingerprint", frame.header.senderFingerprint)
        .put("recipientFingerprint", frame.header.recipientFingerprint)
        .put("ciphertext", frame.ciphertext).put("signature", frame.signature)
        .put("version", frame.header.version)

    /**
     * This must mirror json() field for field. A missing key throws JSONException.
     */
    private fun frame(json: JSONObject) = SealedMessage(FrameHeader(
        json.getString("chatId"), json.getString("messageId"),
        json.getString("senderUserId"), json.getString("senderDeviceId"),
        json.getString("recipientUserId"), json.getString("recipientDeviceId"),
        json.getString("senderFingerprint"), json.getString("recipientFingerprint"),
        json.getInt("version")), json.getString("ciphertext"), json.getString("signature"))
}
