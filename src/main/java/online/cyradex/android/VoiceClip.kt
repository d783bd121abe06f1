/*
 * Wraps a voice-message JSON object whose getters read that object on every access. parse accepts
 * only text with the voice header line and validated fields. message() rebuilds that text without
 * the local send flag.
 */
package online.cyradex.android

import android.util.Base64
import org.json.JSONObject
import java.util.UUID

data class VoiceClip(val json: JSONObject) {
    val id: String get() = json.getString("id")
    val chat: String get() = json.getString("chat")
    val duration: Long get() = json.getLong("duration")
    val wave: List<Int>
        get() = json.getJSONArray("wave").let { array -> (0 until array.length()).map(array::getInt) }
    val sendRequested: Boolean get() = json.optBoolean("_sendRequested", false)
    /**
     * Serialises a copy, so removing the local _sendRequested flag leaves json untouched; parse
     * later reads everything after the first newline.
     */
    fun message(): String = "CYRADEX.VOICE/1\n${JSONObject(json.toString()).apply { remove("_sendRequested") }}"

    companion object {
        fun parse(text: String): VoiceClip? {
            if (!text.startsWith("CYRADEX.VOICE/1\n")) return null
            return runCatching {
                val json = JSONObject(text.substringAfter('\n'))
                // Round-tripping through UUID rejects ids that are not in lowercase canonical
                // form.
                require(UUID.fromString(json.getString("id")).toString() == json.getString("id"))
                require(UUID.fromString(json.getString("chat")).toString() == json.getString("chat"))
                require(json.getLong("duration") in 300..300_000)
                require(json.getJSONArray("wave").length() in 1..64)
                require(Regex("[0-9a-f]{64}").matches(json.getString("sha256")))
                require(Base64.decode(json.getString("key"), Base64.NO_WRAP).size == 32)
                require(Base64.decode(json.getString("iv"), Base64.NO_WRAP).size == 12)
                VoiceClip(json)
            }.getOrNull()
        }
    }
}
