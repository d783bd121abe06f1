/*
 * Keeps voice recordings encrypted on disk, each under its own random AES-GCM key, and tracks them
 * per owner in an outbox held as a JSON array in LocalVault. save encrypts a recording, stores the
 * ciphertext and queues the clip's JSON. requestSend flags queued entries, upload sends the
 * ciphertext and checks the reply, and removePending drops entries from the queue. playback
 * decrypts a clip into a scratch file. One Mutex serializes the outbox read-modify-write and file
 * work in most methods, and the clip JSON carries the key, nonce and SHA-256 of the ciphertext
 * that upload and playback check before using it.
 */
package online.cyradex.android

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Owns clip lifecycle and encryption. Server sees only opaque bytes. */
class VoiceRepository(
    context: Context,
    private val api: Api,
) {
    /**
     * Ciphertext lives here as "owner.clipId.bin", beside dot-prefixed temporary files written
     * during save.
     */
    private val root = File(context.filesDir, "voice").apply { mkdirs() }
    /**
     * Decrypted playback copies go here, and the folder is emptied each time a repository is
     * constructed.
     */
    private val scratch = File(context.cacheDir, "voice-playback").apply {
        mkdirs()
        listFiles()?.forEach { it.delete() }
    }
    private val vault = LocalVault(context)
    private val mutex = Mutex()

    suspend fun save(
        owner: String, chat: String, recording: File, duration: Long, amplitudes: List<Int>,
    ): VoiceClip = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Duration must fall in 300..300000, the recording must be 32 bytes to 8 MiB, and the
            // outbox must hold fewer than 20 entries, so it never grows past 20.
            require(duration in 300L..300_000L)
            require(recording.length() in 32L..8 * 1024 * 1024)
            require(outbox(owner).length() < 20) { "Отправьте сохранённые записи перед новой записью" }
            val random = SecureRandom()
            // Each clip gets a fresh 32-byte key and 12-byte GCM nonce, so no nonce is reused
            // under a key.
            val key = ByteArray(32).also { random.nextBytes(it) }
            val iv = ByteArray(12).also { random.nextBytes(it) }
            val levels = amplitudes.ifEmpty { listOf(0) }
            // The wave has at most 64 samples, taken at evenly spaced indexes. With 100 levels,
            // sample i reads index i*100/64, so sample 63 reads index 98. Each value is divided by
            // 128 and clamped to 0..255. Empty amplitudes become a single 0.
            val wave = (0 until minOf(64, levels.size)).map { index ->
                levels[index * levels.size / minOf(64, levels.size)] / 128
            }.map { it.coerceIn(0, 255) }
            val clip = VoiceClip(JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("chat", chat)
                .put("duration", duration)
                .put("key", Base64.encodeToString(key, Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("wave", JSONArray(wave)))
            // The 128-bit GCM tag is appended to the ciphertext, and the hash covers those bytes
            // so they can be checked without decrypting.
            val cipherText = cipher(clip, Cipher.ENCRYPT_MODE).doFinal(recording.readBytes())
            clip.json.put("sha256", hash(cipherText))
            val target = file(owner, clip)
            // The temporary name does not start with the owner prefix, so deleteOwner's filter
            // skips it.
            val temporary = File(root, ".${clip.id}.tmp")
            temporary.outputStream().use {
                it.write(cipherText)
                // Syncing before the rename keeps a partly written file from appearing under the
                // final name.
                it.fd.sync()
            }
            check(temporary.renameTo(target))
            // The queue entry is written only after the ciphertext is in place, so a failure
            // earlier leaves the outbox unchanged.
            vault.writeDurable("voice.outbox.$owner", outbox(owner).put(clip.json).toString())
            // Plaintext capture is removed only after its ciphertext and queue entry are durable.
            recording.delete()
            clip
        }
    }

    suspend fun pending(owner: String): List<VoiceClip> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val queue = outbox(owner)
            (0 until queue.length()).map { VoiceClip(queue.getJSONObject(it)) }
        }
    }

    suspend fun requestSend(owner: String, chat: String, id: String?): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val queue = outbox(owner)
            for (index in 0 until queue.length()) {
                val item = queue.getJSONObject(index)
                // A null id flags every clip queued for the chat.
                if (item.getString("chat") == chat && (id == null || item.getString("id") == id)) {
                    item.put("_sendRequested", true)
                }
            }
            vault.writeDurable("voice.outbox.$owner", queue.toString())
        }
    }

    /** Uploads the encrypted bytes and verifies the server's acknowledgement. */
    suspend fun upload(owner: String, token: String, clip: VoiceClip): Unit = withContext(Dispatchers.IO) {
        val encrypted = file(owner, clip).readBytes()
        check(hash(encrypted) == clip.json.getString("sha256"))
        val received = JSONObject(
            String(api.binary("chats/${clip.chat}/voice/${clip.id}", token, encrypted), Charsets.UTF_8)
        )
        // The server must echo the clip id, the ciphertext digest and the byte count, or check
        // throws.
        check(
            received.getString("id") == clip.id &&
                received.getString("digest") == clip.json.getString("sha256") &&
                received.getLong("size") == encrypted.size.toLong()
        )
    }

    suspend fun removePending(owner: String, clip: VoiceClip, deleteFile: Boolean = false): Unit =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The queue is rebuilt without entries matching the clip id, and the file is
                // deleted only on request.
                val remaining = JSONArray()
                val current = outbox(owner)
                for (index in 0 until current.length()) {
                    if (current.getJSONObject(index).getString("id") != clip.id) remaining.put(current.getJSONObject(index))
                }
                vault.writeDurable("voice.outbox.$owner", remaining.toString())
                if (deleteFile) file(owner, clip).delete()
            }
        }

    suspend fun playback(owner: String, token: String, clip: VoiceClip): File = withContext(Dispatchers.IO) {
        mutex.withLock {
            val encrypted = file(owner, clip)
            // A local copy is used only when its hash matches; otherwise the ciphertext is
            // downloaded and verified first.
            val cipherText = if (encrypted.exists() && hash(encrypted.readBytes()) == clip.json.getString("sha256")) {
                encrypted.readBytes()
            } else {
                val downloaded = api.binary("chats/${clip.chat}/voice/${clip.id}", token)
                require(hash(downloaded) == clip.json.getString("sha256")) { "Файл повреждён" }
                // Persist only the authentic ciphertext.
                encrypted.writeBytes(downloaded)
                downloaded
            }
            // doFinal throws if the tag, key or associated data don't match.
            val plaintext = cipher(clip, Cipher.DECRYPT_MODE).doFinal(cipherText)
            File.createTempFile("play-", ".ogg", scratch).apply { writeBytes(plaintext) }
        }
    }

    /**
     * Missing or non-numeric positions read as 0.
     */
    fun position(owner: String, id: String) = vault.read("voice.position.$owner.$id")?.toIntOrNull() ?: 0
    fun savePosition(owner: String, id: String, position: Int) {
        vault.write("voice.position.$owner.$id", position.toString())
    }

    suspend fun deleteOwner(owner: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Requiring a canonical UUID gives every owner prefix the same length, so one owner's
            // "owner." prefix cannot match another owner's files.
            require(UUID.fromString(owner).toString() == owner)
            root.listFiles()?.filter { it.name.startsWith("$owner.") }?.forEach { it.delete() }
            vault.removePrefix("voice.outbox.$owner")
            vault.removePrefix("voice.position.$owner.")
        }
    }

    private fun file(owner: String, clip: VoiceClip) = File(root, "$owner.${clip.id}.bin")

    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * The associated data binds the ciphertext to its chat and clip id, so bytes from another clip
     * fail decryption.
     */
    private fun aad(clip: VoiceClip) = "cyradex-voice-v1/${clip.chat}/${clip.id}".toByteArray()

    private fun cipher(clip: VoiceClip, mode: Int) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(
            mode,
            SecretKeySpec(Base64.decode(clip.json.getString("key"), Base64.NO_WRAP), "AES"),
            GCMParameterSpec(128, Base64.decode(clip.json.getString("iv"), Base64.NO_WRAP)),
        )
        updateAAD(aad(clip))
    }

    /**
     * A missing queue reads as an empty array.
     */
    private fun outbox(owner: String) = JSONArray(vault.readStrict("voice.outbox.$owner") ?: "[]")
}
