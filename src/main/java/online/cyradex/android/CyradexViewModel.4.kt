package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    val api = Api()

    private val vault = LocalVault(application)
    val crypto = CryptoRepository(application)

    var userId: String = ""

    var token: String? = null

    var activeChat: String? = null

    /** Локально сохранённые сообщения по чатам. */
    private val localMessages = mutableMapOf<String, List<ChatMessage>>()

    /** Обновляет предпросмотр чата по последнему сообщению. */
    private suspend fun updatePreview(chat: String) {
        val current = messages.takeIf { activeChat == chat }
        // The open chat's messages also refresh the local cache.
        if (current != null) localMessages[chat] = current
        // An inactive chat falls back to its latest stored message; with neither, the preview
        // stays unchanged.
        val last = current?.lastOrNull() ?: (crypto.latest(userId, chat) ?: return)
        val preview = if (VoiceClip.parse(last.text) != null) "Голосовое сообщение" else last.text
        chatPreviews = chatPreviews + (chat to preview)
        vault.write("chat.previews.$userId", JSONObject(chatPreviews).toString())
    }

    // Отправляет серверу наибольший подтверждённый seq и обнуляет счётчик непрочитанного.
    private suspend fun markRead(chat: String) {
        val row = chats.find { it.id == chat } ?: return
        // Pending messages are skipped, so only confirmed seq values are reported; with none,
        // nothing is sent.
        val latest = messages.filter { !it.pending }.mapNotNull { it.seq }.maxOrNull() ?: return
        // No request when the read position would not advance, e.g. latest 5 against readSeq 5.
        if (latest <= row.readSeq) return
        api.request("chats/$chat/state", "POST", JSONObject().put("readSeq", latest), token)
        chats = chats.map { if (it.id == chat) it.copy(unreadCount = 0L, readSeq = latest) else it }
    }

}
