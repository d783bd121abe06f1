package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import java.io.File

class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    var activeChat: String? = null
    val crypto: CryptoRepository
    var token: String? = null
    var userId: String
    val voices: VoiceRepository

    // Sends the chat's voice clips that were marked for sending, or only the one with the given id.
    private suspend fun flushVoices(chatId: String, onlyId: String? = null) {
        val ready = voices.pending(userId).filter {
            it.chat == chatId && it.sendRequested && (onlyId == null || it.id == onlyId)
        }
        ready.forEach { clip ->
            val chat = chats.firstOrNull { it.id == clip.chat } ?: return@forEach
            // The token is read again before each step, so signing out mid-send ends the whole
            // flush, while a clip whose chat is gone is only skipped.
            val brokerToken = token ?: return
            crypto.validateDevices(userId, brokerToken, chat.id, chat.peerId)
            val uploadToken = token ?: return
            voices.upload(userId, uploadToken, clip)
            val sendToken = token ?: return
            crypto.queue(userId, sendToken, chat.id, chat.peerId, clip.message(), clip.id)
            val syncToken = token ?: return
            val synchronized = crypto.synchronize(userId, syncToken, chat.id, chat.peerId)
            // Runs only after upload, queue and synchronize have returned, so a clip whose step
            // throws stays pending.
            voices.removePending(userId, clip)
            setVoiceDrafts(voices.pending(userId))
            // Shown messages are replaced only while this chat is open.
            if (activeChat == chat.id) setMessages(synchronized)
        }
    }

    fun deleteVoiceDraft(clip: VoiceClip): Job = run {
        voices.deleteDraft(userId, clip)
        setVoiceDrafts(voices.pending(userId))
    }
    suspend fun prepareVoice(clip: VoiceClip): File = voices.playback(
        userId,
        token ?: error("Войдите снова"),
        clip
    )

    fun voicePosition(id: String): Int = voices.position(userId, id)
    fun saveVoicePosition(id: String, position: Int) = voices.savePosition(userId, id, position)
}
