/*
 * Holds the preview app's editable state as Compose state, loaded once from LocalVault when the
 * model is built. Each public method updates an observable property and then writes it back to
 * storage. Profile, appearance and the pin, archive and unread id sets share one JSON object under
 * "preview.v1". Drafts and notes each have their own keys. previewChats supplies the fixed chat
 * ids these sets and drafts refer to.
 */
package online.cyradex.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class PreviewModel(application: Application) : AndroidViewModel(application) {
    private val vault = LocalVault(application)
    /**
     * Missing or unparseable settings fall back to an empty object, so every property below takes
     * its default.
     */
    private val data = runCatching { JSONObject(vault.read("preview.v1") ?: "{}") }.getOrDefault(JSONObject())
    var profileName by mutableStateOf(data.optString("name", "Ваш профиль")); private set
    var about by mutableStateOf(data.optString("about", "Ближе к своим")); private set
    var theme by mutableStateOf(data.optString("theme", "system")); private set
    var wallpaper by mutableStateOf(data.optInt("wallpaper", 0)); private set
    var textSize by mutableStateOf(data.optInt("textSize", 16)); private set
    var pins by mutableStateOf(ids("pins", setOf(1))); private set
    var archived by mutableStateOf(ids("archive", emptySet())); private set
    /**
     * With nothing stored, this picks the chats with a positive unread count: ids 1, 2 and 5.
     */
    var unread by mutableStateOf(ids("unread", previewChats.filter { it.unread > 0 }.map { it.id }.toSet())); private set
    /**
     * Drafts are read per chat id, and a missing key becomes an empty string.
     */
    var drafts by mutableStateOf(previewChats.associate { it.id to (vault.read("preview.draft.${it.id}") ?: "") }); private set
    var notes by mutableStateOf(
        runCatching {
            // If one entry lacks id, text or createdAt, the getter throws and runCatching discards
            // the whole list.
            val a = JSONArray(vault.read("preview.notes") ?: "[]")
            (0 until a.length()).map { i -> val o = a.getJSONObject(i); LocalNote(o.getString("id"), o.getString("text"), o.getLong("createdAt"), o.optString("reply"), o.optBoolean("liked")) }
        }.getOrDefault(emptyList())
    ); private set

    /**
     * The default applies only when the key is absent or not an array, so a stored empty array
     * stays empty.
     */
    private fun ids(key: String, default: Set<Int>) = data.optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getInt).toSet() } ?: default
    /**
     * Rewrites the whole settings object on every call; drafts and notes are not part of it.
     */
    private fun persist() = vault.write("preview.v1", JSONObject().put("name", profileName).put("about", about).put("theme", theme).put("wallpaper", wallpaper).put("textSize", textSize).put("pins", JSONArray(pins.toList())).put("archive", JSONArray(archived.toList())).put("unread", JSONArray(unread.toList())).toString())
    fun profile(name: String, bio: String) { profileName = name.trim().take(50).ifEmpty { "Ваш профиль" }; about = bio.trim().take(140); persist() }
    /**
     * Values are clamped, so font 24 becomes 20 and background -1 becomes 0; the mode string is
     * stored unchecked.
     */
    fun appearance(mode: String = theme, background: Int = wallpaper, font: Int = textSize) { theme = mode; wallpaper = background.coerceIn(0, 2); textSize = font.coerceIn(14, 20); persist() }
    fun pin(id: Int) { pins = if (id in pins) pins - id else pins + id; persist() }
    fun archive(id: Int) { archived = if (id in archived) archived - id else archived + id; persist() }
    fun read(id: Int) { unread = unread - id; persist() }
    fun markUnread(id: Int) { unread = unread + id; persist() }
    /**
     * The same 8000-character cut goes to state and storage, and the draft is saved at once,
     * outside persist.
     */
    fun draft(id: Int, text: String) { drafts = drafts + (id to text.take(8000)); vault.write("preview.draft.$id", text.take(8000)) }
    private fun persistNotes() { val a = JSONArray(); notes.forEach { a.put(JSONObject().put("id", it.id).put("text", it.text).put("createdAt", it.createdAt).put("reply", it.reply).put("liked", it.liked)) }; vault.write("preview.notes", a.toString()) }
    // Chat 0 holds the local notes, so its draft is cleared once a note is stored.
        fun note(text: String, reply: String = ""): Boolean = if (text.isBlank() || notes.size >= 500) false else {
        // Blank text or a list already holding 500 notes returns false and leaves the draft alone.
        // Text is trimmed before the cut; reply is only cut.
        notes = notes + LocalNote(UUID.randomUUID().toString(), text.trim().take(8000), System.currentTimeMillis(), reply.take(200)); persistNotes(); draft(0, ""); true
    }
    /**
     * An unknown id leaves the list unchanged but still rewrites it.
     */
    fun editNote(id: String, text: String) { if (text.isBlank()) return; notes = notes.map { if (it.id == id) it.copy(text = text.trim().take(8000)) else it }; persistNotes() }
    fun deleteNote(id: String) { notes = notes.filterNot { it.id == id }; persistNotes() }
    fun likeNote(id: String) { notes = notes.map { if (it.id == id) it.copy(liked = !it.liked) else it }; persistNotes() }
}

val previewChats = listOf(
    PreviewChat(0, "Избранное", "", "Личные заметки на этом устройстве", "", 0, false, 0xFFC9F27B),
    PreviewChat(1, "Алина", "АЛ", "Давай сохраним этот момент ✨", "12:42", 2, false, 0xFFE8DDCF),
    PreviewChat(2, "Дизайн-команда", "ДК", "Маша: обновила концепцию", "12:30", 8, true, 0xFFDBE8DC),
    PreviewChat(3, "Максим", "МА", "Увидимся у набережной?", "11:54", 0, false, 0xFFDDE6ED),
    PreviewChat(4, "CYRADEX • команда", "K", "Место для ваших людей", "10:20", 0, true, 0xFFE5E8CA),
    PreviewChat(5, "Выходные", "ВЫ", "Саша: я за поездку в горы", "Вчера", 3, false, 0xFFEADDCB),
)
