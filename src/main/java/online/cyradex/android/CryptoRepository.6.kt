package online.cyradex.android

import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CryptoRepository(private val api: Api, private val database: MessageDatabase) {
    private val mutex = Mutex()
    private val syncLocks = ConcurrentHashMap<String, Mutex>()

    // Runs under a per-owner lock: sends the queued non-MLS messages, imports those the server
    // rejects as requiring MLS into the conversation, and finishes the one-time legacy history import.
    private suspend fun synchronizeMls(owner: String, token: String, chat: String, peer: String): List<ChatMessage> {
        // One mutex per owner, created on first use, so calls for the same owner run one at a time
        // while different owners proceed in parallel.
        val conversationLock = syncLocks.computeIfAbsent(owner) { Mutex() }
        conversationLock.withLock {
            bindPeer(owner, chat, peer)
            val runtime = runtime(owner, token)
            val profile = runtime.profile
            if (profile.directory == null) profile.restore()
            profile.requireApproved()
            ensurePackages(runtime)
            val session = conversation(owner, chat, peer, runtime)
            val completeKey = "mls/${profile.device}/$chat/legacy-complete"
            // A missing record counts as not complete.
            val needsLegacy = database.sealedRecord(owner, completeKey) != "true"
            if (needsLegacy) legacyMlsHistory(owner, token, chat, peer, runtime)
            val pending = database.pending(owner, chat)
            if (pending.any { JSONObject(it.second).optInt("transport") != 2 }) session.sync()
            for ((messageId, json) in pending) {
                val body = JSONObject(json)
                if (body.optInt("transport") == 2) continue
                val accepted = try {
                    JSONObject(api.request("chats/$chat/messages", "POST", body, token))
                } catch (error: ApiFailure) {
                    // Only a 426 with code mls_required is absorbed; any other failure aborts the
                    // remaining queue.
                    if (error.status != 426 || error.code != "mls_required") throw error
                    val legacy = database.message(owner, chat, messageId) ?: throw GeneralSecurityException("Нет старого сообщения")
                    session.importLegacy(messageId, legacy.text)
                    continue
                }
                // The server must echo the same messageId.
                if (accepted.getString("messageId") != messageId) throw GeneralSecurityException("Подтверждение старой очереди изменилось")
                MlsConversation.ownerGate(owner).withLock {
                    profile.assertCurrent()
                    // createdAt arrives in seconds and is stored in milliseconds, e.g. 12 becomes
                    // 12000.
                    database.accepted(owner, chat, messageId, accepted.getLong("seq"), accepted.getLong("createdAt") * 1000)
                }
            }
            if (database.pending(owner, chat).isNotEmpty()) session.flush()
            session.sync()
            // The import runs again after sending and syncing, and the flag is saved only after
            // this second pass, so a failure anywhere reruns it next time.
            if (needsLegacy) {
                legacyMlsHistory(owner, token, chat, peer, runtime)
                database.saveSealedRecords(owner, mapOf(completeKey to "true"))
            }
            return database.list(owner, chat)
        }
    }
}
