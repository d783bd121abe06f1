package online.cyradex.android

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.cyradex.crypto.FrameHeader
import online.cyradex.crypto.MessageCrypto
import org.json.JSONArray
import org.json.JSONObject

class CryptoRepository(private val vault: LocalVault, private val database: MessageDatabase, private val mutex: Mutex) {

    private fun request(
        owner: String,
        chat: String,
        id: String,
        text: String,
        devices: List<CryptoDevice>,
    ): JSONObject {
        requireTrusted(owner, chat, devices)
        // At least one device has to belong to someone other than the owner.
        if (devices.all { it.userId == owner })
            throw ApiFailure(409, "Собеседник ещё не подключил устройство")
        val current = local(owner)
        val fingerprint = MessageCrypto.fingerprint(MessageCrypto.publicIdentity(current.secrets))
        val envelopes = JSONArray()
        // Each device, including the owner's own, gets its own envelope.
        for (device in devices) {
            val frame = MessageCrypto.encrypt(
                current.secrets,
                device.public,
                FrameHeader(chat, id, owner, current.id, device.userId, device.id, fingerprint,
                    device.fingerprint),
                text.toByteArray(Charsets.UTF_8),
            )
            envelopes.put(json(frame))
        }
        return JSONObject().put("messageId", id).put("envelopes", envelopes)
    }

    /** Queues a message for sending to the peer of a chat. */
    suspend fun queue(
        owner: String,
        token: String,
        chat: String,
        peerId: String,
        text: String,
        messageId: String = UUID.randomUUID().toString(),
    ) = withContext(Dispatchers.IO) {
        // This path skips the mutex and the size, blank and pending checks below.
        if (isMlsEnabled(owner)) {
            bindPeer(owner, chat, peerId)
            val runtime = runtime(owner, token)
            if (runtime.profile.directory == null) runtime.profile.restore()
            conversation(owner, chat, peerId, runtime).enqueue(text, messageId); return@withContext
        }
        mutex.withLock {
            bindPeer(owner, chat, peerId)
            // Only the canonical lowercase UUID form passes this round trip, so "ABC…" style or
            // braced ids are rejected before anything is stored.
            require(UUID.fromString(messageId).toString() == messageId)
            // A repeat call with the same id and trimmed text does nothing, so retries don't queue
            // duplicates.
            if (!database.hasMessage(owner, chat, messageId, text.trim())) {
                val bytes = text.toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes of the untrimmed text; Cyrillic takes two bytes per
                // letter, so about 2000 letters fit.
                if (text.isBlank() || bytes.size > 4000) throw ApiFailure(400, "Сократите сообщение")
                if (database.pending(owner, chat).size >= 50)
                    throw ApiFailure(409, "Дождитесь отправки предыдущих сообщений")
                val cachedDevices = vault.readStrict("crypto.devices.$owner.$chat")?.let {
                    val array = JSONArray(it)
                    List(array.length()) { index -> parseDevice(array.getJSONObject(index)) }
                }
                // Registration and the device fetch happen only when no device list is cached for
                // this chat.
                val devices = cachedDevices ?: run {
                    register(owner, token)
                    devices(owner, token, chat)
                }
                database.enqueue(owner, chat, messageId, text.trim(), request(owner, chat, messageId, text.trim(), devices).toString())
            }
        }
    }
}
