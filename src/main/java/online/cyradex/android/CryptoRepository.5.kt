package online.cyradex.android

import java.security.GeneralSecurityException
import kotlinx.coroutines.sync.withLock
import online.cyradex.crypto.MessageCrypto
import org.json.JSONArray
import org.json.JSONObject

class CryptoRepository(
    internal val api: Api,
    private val database: MessageDatabase,
) {
    // Loads and verifies the chat's identity directories, builds the certified device map,
    // then pages through the stored history addressed to this device, decrypts it and
    // applies each page to the database.
    private suspend fun legacyMlsHistory(owner: String, token: String, chat: String, peer: String, runtime: MlsRuntime) {
        val identity = JSONArray(api.request("chats/$chat/identity", token = token))
        val owners = (0 until identity.length()).map { identity.getJSONObject(it).getString("userId") }
        // Checking both the list size and the set rejects a chat with a repeated user or an extra
        // participant.
        if (owners.size != 2 || owners.toSet() != setOf(owner, peer)) throw GeneralSecurityException("Участники чата изменились")
        val roots = (0 until identity.length()).mapNotNull { i -> identity.getJSONObject(i).takeUnless { it.isNull("root") } }
        val profile = try {
            runtime.profile.verifyDirectories(roots)
        } catch (e: LegacyRootConfirmation) {
            throw MlsWaiting("Собеседнику нужно подтвердить переход на новое шифрование")
        }
        val devices = LinkedHashMap<String, CryptoDevice>()
        // profile entries line up with roots by index, not with identity entries whose root is
        // null.
        roots.forEachIndexed { index, root ->
            val subjects = profile[index].bindings.let { bindings ->
                (0 until bindings.length()).map { bindings.getJSONObject(it).getJSONObject("subject").getString("deviceId") }.toSet()
            }
            val listed = root.getJSONArray("devices")
            for (i in 0 until listed.length()) {
                val device = listed.getJSONObject(i).getJSONObject("device")
                if (device.getString("id") in subjects) devices[device.getString("id")] = parseDevice(device)
            }
            val rootJson = root.getJSONObject("root")
            // The root is copied so that adding "id" leaves the identity JSON unchanged.
            val rootObject = JSONObject(rootJson.toString()).put("id", rootJson.getString("deviceId"))
            devices[rootObject.getString("id")] = parseDevice(rootObject)
        }
        val local = local(owner)
        do {
            val after = database.cursor(owner, chat)
            var received = after
            val page = JSONObject(api.request("chats/$chat/messages?deviceId=${local.id}&after=$after&limit=25", token = token))
            val messages = page.getJSONArray("items")
            val decoded = mutableListOf<ChatMessage>()
            for (i in 0 until messages.length()) {
                val item = messages.getJSONObject(i)
                val message = frame(item.getJSONObject("envelope"))
                val header = message.header
                val seq = item.getLong("seq")
                // Each item must be addressed to this chat, owner and local device, and its seq
                // must be strictly greater than the previous one, starting above the stored
                // cursor.
                if (header.chatId != chat || header.recipientUserId != owner || header.recipientDeviceId != local.id || seq <= received) {
                    throw GeneralSecurityException("Адрес старого сообщения изменился")
                }
                // A sender fetched from the server is not trusted on its own. It must still match
                // a directory fingerprint or a stored pin below.
                val sender = devices[header.senderDeviceId] ?: parseDevice(JSONObject(api.request("devices/${header.senderDeviceId}", token = token)))
                allowedOwner(owner, chat, sender)
                if (sender.userId != header.senderUserId) throw GeneralSecurityException("Отправитель старого сообщения изменился")
                if (sender.id == local.id) {
                    if (sender.fingerprint != MessageCrypto.fingerprint(MessageCrypto.publicIdentity(local.secrets))) {
                        throw GeneralSecurityException("Ключ устройства изменился")
                    }
                } else if (devices[sender.id]?.fingerprint != sender.fingerprint &&
                    pins(owner, chat).optString(sender.id) != "${sender.userId}:${sender.fingerprint}"
                ) {
                    // A sender missing from the verified directories is still migrating.
                    if (roots.none { it.getString("userId") == sender.userId }) {
                        throw MlsWaiting("Собеседник ещё подключает новое шифрование; история сохранена")
                    }
                    throw GeneralSecurityException("Не подтверждён старый ключ отправителя")
                }
                val plaintext = MessageCrypto.decrypt(local.secrets, sender.public, message)
                if (plaintext.isEmpty() || plaintext.size > 4000) throw GeneralSecurityException("Повреждено старое сообщение")
                // createdAt is in seconds; for example, 12 becomes 12000 ms.
                decoded += ChatMessage(header.messageId, seq, String(plaintext, Charsets.UTF_8), item.getLong("createdAt") * 1000, sender.userId == owner, false)
                received = seq
            }
            // nextCursor must equal the last seq applied. A page that reports more items but
            // returns none would otherwise repeat the same request forever.
            if (page.getLong("nextCursor") != received || (page.getBoolean("hasMore") && decoded.isEmpty())) {
                throw GeneralSecurityException("Курсор старой истории нарушен")
            }
            // The profile is re-checked just before writing, so a page decrypted under a
            // superseded profile is not applied.
            runtime.profile.assertCurrent()
            MlsConversation.ownerGate(owner).withLock { database.applyPage(owner, chat, decoded, received) }
        } while (page.getBoolean("hasMore"))
    }
}
