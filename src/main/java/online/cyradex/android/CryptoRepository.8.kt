package online.cyradex.android

import java.security.GeneralSecurityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.cyradex.crypto.MessageCrypto
import org.json.JSONObject

class CryptoRepository(private val api: Api, private val database: MessageDatabase) {
  private val mutex = Mutex()

  // Registers the device, sends pending messages, then pages through new envelopes for one chat.
  suspend fun synchronize(owner: String, token: String, chat: String, peerId: String): List<ChatMessage> = withContext(Dispatchers.IO) {
    // The MLS path skips the mutex; these setup codes surface as MlsWaiting.
    if (isMlsEnabled(owner)) return@withContext try { synchronizeMls(owner, token, chat, peerId) } catch (failure: ApiFailure) { if (failure.code in listOf("mls_welcome_missing", "mls_update_required", "peer_offline_setup")) throw MlsWaiting(failure.message) else throw failure }
    mutex.withLock {
      bindPeer(owner, chat, peerId)
      register(owner, token)
      var trusted = devices(owner, token, chat)
      requireTrusted(owner, chat, trusted)
      val local = local(owner)
      database.pending(owner, chat).forEach { (id, payload) ->
        val json = JSONObject(payload)
        val ack = try { JSONObject(api.request("chats/$chat/messages", "POST", json, token)) }
        catch (failure: ApiFailure) {
          if (failure.code != "devices_changed") throw failure
          // The recipient devices changed: re-encrypt the pending message for the current set.
          trusted = devices(owner, token, chat)
          requireTrusted(owner, chat, trusted)
          val envelopes = json.getJSONArray("envelopes")
          val frames = (0 until envelopes.length()).map { frame(envelopes.getJSONObject(it)) }
          // The sender's own device also receives an envelope, so the text is recovered by
          // decrypting that copy and then re-encrypted for the new device set.
          val current = frames.first { it.header.recipientDeviceId == local.id }
          val text = MessageCrypto.decrypt(local.secrets, MessageCrypto.publicIdentity(local.secrets), current).toString(Charsets.UTF_8)
          val refreshed = request(owner, chat, id, text, trusted)
          database.replacePending(owner, chat, id, refreshed.toString())
          JSONObject(api.request("chats/$chat/messages", "POST", refreshed, token))
        }
        if (ack.getString("messageId") != id) throw GeneralSecurityException("Message acknowledgement mismatch")
        // Server times are seconds; stored values are milliseconds, e.g. 1700 becomes 1700000.
        database.accepted(owner, chat, id, ack.getLong("seq"), ack.getLong("createdAt") * 1000)
      }
      do {
        // Lets cancellation stop the sync between pages.
        yield()
        // Re-read each pass because applyPage stored the previous nextCursor.
        var cursor = database.cursor(owner, chat)
        val page = JSONObject(api.request("chats/$chat/messages?deviceId=${local.id}&after=$cursor&limit=25", token = token))
        val items = page.getJSONArray("items")
        val messages = ArrayList<ChatMessage>()
        for (index in 0 until items.length()) {
          val item = items.getJSONObject(index)
          val frame = frame(item.getJSONObject("envelope"))
          val header = frame.header
          val seq = item.getLong("seq")
          // seq must strictly exceed the cursor, so a repeated or reordered envelope is rejected.
          if (header.chatId != chat || header.recipientUserId != owner || header.recipientDeviceId != local.id || seq <= cursor) throw GeneralSecurityException("Envelope routing mismatch")
          cursor = seq
          // A sender missing from the list is fetched from the server, but it must still pass the
          // trust check below.
          val sender = trusted.firstOrNull { it.id == header.senderDeviceId } ?: parseDevice(JSONObject(api.request("devices/${header.senderDeviceId}", token = token)))
          if (sender.userId != header.senderUserId) throw GeneralSecurityException("Sender owner mismatch")
          requireTrusted(owner, chat, listOf(sender))
          val plaintext = MessageCrypto.decrypt(local.secrets, sender.`public`, frame)
          if (plaintext.isEmpty() || plaintext.size > 4000) throw GeneralSecurityException("Invalid message size")
          messages.add(ChatMessage(header.messageId, seq, plaintext.toString(Charsets.UTF_8), item.getLong("createdAt") * 1000, sender.userId == owner, false))
        }
        val nextCursor = page.getLong("nextCursor")
        // nextCursor must equal the last seq read, or the stored cursor when the page is empty, so
        // no envelope is skipped.
        if (nextCursor != cursor) throw GeneralSecurityException("Cursor mismatch")
        database.applyPage(owner, chat, messages, nextCursor)
        val hasMore = page.getBoolean("hasMore")
        // An empty page that still claims more would refetch the same cursor forever.
        if (hasMore && messages.isEmpty()) throw GeneralSecurityException("Nonadvancing cursor")
      } while (hasMore)
      database.list(owner, chat)
    }
  }

}
