/*
 * Keeps a Compose-observable view of community spaces, their rooms, members and messages, fed by
 * the injected request function and mirrored into a sealed local store under "community/" keys.
 * Selecting a space loads its rooms and members and opens the first room. Opening a room shows its
 * cached latest page before pulling fresh messages. Every request result is checked against the
 * current selection before it is applied, so switching spaces or rooms mid-request discards stale
 * data. Mutating calls go through action, which then runs a refresh that the mutex keeps from
 * overlapping.
 */
package online.cyradex.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The request function receives a path, a method ("GET" or "POST") and an optional JSON body, and
 * returns the raw response text.
 */
class SpacesController(context: Context, val owner: String, private val request: suspend (String, String, JSONObject?) -> String) : AutoCloseable {
    private val database = MessageDatabase(context, LocalVault(context), "cyradex_communities.db")
    /**
     * Only refresh takes this lock; the other methods run without it.
     */
    private val gate = Mutex()
    var spaces by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var rooms by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var members by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var messages by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var selected by mutableStateOf<String?>(null); private set
    var room by mutableStateOf<String?>(null); private set
    var hasOlder by mutableStateOf(false); private set
    /**
     * Lowest seq among the loaded messages, used as the before cursor when loading older pages.
     */
    private var previous = 0L
    val current: JSONObject? get() = spaces.firstOrNull { it.getString("id") == selected }
    fun back() { selected = null; room = null; rooms = emptyList(); members = emptyList(); messages = emptyList() }
    /**
     * Paths are appended directly to "spaces", so "" targets "spaces" and "?discover=true" targets
     * "spaces?discover=true"; passing a body turns the request into a POST.
     */
    suspend fun call(path: String, body: JSONObject? = null) = request("spaces$path", if (body == null) "GET" else "POST", body)
    private suspend fun cache(name: String, value: String) = withContext(Dispatchers.IO) { database.saveSealedRecords(owner, mapOf("community/$name" to value)) }
    private suspend fun cached(name: String) = withContext(Dispatchers.IO) { database.sealedRecord(owner, "community/$name") }
    /**
     * Shows the last stored space list without a network request; with nothing stored, the list is
     * empty.
     */
    suspend fun restore() { spaces = JSONArray(cached("spaces") ?: "[]").spaceObjects() }
    suspend fun list(discover: Boolean = false): List<JSONObject> {
        val value = call("?discover=$discover"); val parsed = JSONArray(value).spaceObjects()
        // Discovery results are returned to the caller but are neither cached nor shown as the
        // user's spaces.
        if (discover) return parsed
        cache("spaces", value)
        spaces = parsed
        return parsed
    }
    suspend fun select(id: String) {
        // Stored rooms appear at once while the fresh list loads.
        selected = id; room = null; messages = emptyList(); rooms = JSONArray(cached("$id/rooms") ?: "[]").spaceObjects()
        // A response is dropped if another space was selected while it loaded, so it cannot
        // replace that space's rooms or members.
        val value = call("/$id/rooms"); if (selected != id) return
        rooms = JSONArray(value).spaceObjects(); cache("$id/rooms", value)
        val people = JSONArray(call("/$id/members")).spaceObjects(); if (selected != id) return
        members = people
        // Opens the first room of the new list, if the space has any rooms.
        rooms.firstOrNull()?.let { openRoom(it.getString("id")) }
    }
    suspend fun openRoom(id: String) {
        val space = selected ?: return
        // Does nothing while no space is selected.
        room = id; messages = JSONArray(cached("$space/$id/latest") ?: "[]").spaceObjects(); pull(space, id)
    }
    /**
     * Long.MAX_VALUE requests the newest page; any other value asks for messages before that seq.
     */
    private suspend fun pull(space: String, roomId: String, before: Long = Long.MAX_VALUE) {
        val value = call("/$space/rooms/$roomId/messages?before=$before"); val page = JSONObject(value)
        if (selected != space || room != roomId) return
        // Later entries win on duplicate ids: fetched rows override the latest page, shown rows override older pages.
        val items = page.getJSONArray("items"); val newest = items.spaceObjects(); messages = if (before == Long.MAX_VALUE) { cache("$space/$roomId/latest", items.toString()); messages + newest } else { cache("$space/$roomId/page/$before", items.toString()); newest + messages }.associateBy { it.getString("id") }.values.sortedBy { it.getLong("seq") }
        // A list starting at seq 1 has no older history. An empty list yields 0, which also makes
        // hasOlder false.
        previous = messages.firstOrNull()?.optLong("seq") ?: 0L; hasOlder = previous > 1L
    }
    /**
     * The gate keeps refreshes from overlapping. A room that disappeared closes, and a space that
     * disappeared deselects. Rooms and members of a space left meanwhile are dropped.
     */
    suspend fun refresh() { gate.withLock { list(); selected?.let { current -> if (spaces.any { it.getString("id") == current }) { val nextRooms = JSONArray(call("/$current/rooms")).spaceObjects(); val nextMembers = JSONArray(call("/$current/members")).spaceObjects(); if (selected != current) return@let; rooms = nextRooms; members = nextMembers; if (rooms.none { it.getString("id") == room }) { room = null; messages = emptyList() }; room?.let { pull(current, it) } } else { selected = null; room = null; messages = emptyList() } } } }
    /**
     * Older pages are prepended and cached under their own before value.
     */
    suspend fun older() { val space = selected ?: return; val roomId = room ?: return; if (hasOlder) pull(space, roomId, previous) }
    /**
     * The id sent is generated on the client, but selection uses the id the server returns.
     */
    suspend fun create(title: String, description: String, visibility: String) { val value = JSONObject(call("", JSONObject().put("id", UUID.randomUUID()).put("title", title).put("description", description).put("visibility", visibility))); list(); select(value.getString("id")) }
    suspend fun join(id: String, token: String? = null) { call("/$id/join", JSONObject().put("token", token ?: JSONObject.NULL)); list(); select(id) }
    // An invite code is "space:token"; a bare space id joins a public space.
    suspend fun join(invite: String) = join(invite.substringBefore(":"), invite.substringAfter(":", "").ifEmpty { null })
    /**
     * Spaces already in the list are opened directly; unknown ids are joined first.
     */
    suspend fun open(id: String) = if (spaces.any { it.getString("id") == id }) select(id) else join(id, null)
    suspend fun loadMembers() { val id = selected ?: return; val people = JSONArray(call("/$id/members")).spaceObjects(); if (selected == id) members = people }
    suspend fun audit(): List<JSONObject> { val id = selected ?: return emptyList(); return JSONArray(call("/$id/audit")).spaceObjects() }
    suspend fun search(query: String): List<JSONObject> { val id = selected ?: return emptyList(); val roomId = room ?: return emptyList(); return JSONArray(call("/$id/rooms/$roomId/search?q=" + URLEncoder.encode(query, "UTF-8"))).spaceObjects() }
    /**
     * action has already refreshed before the new room is opened by the returned id.
     */
    suspend fun createRoom(title: String) { openRoom(JSONObject(action("/rooms", JSONObject().put("id", UUID.randomUUID()).put("title", title))).getString("id")) }
    /**
     * Builds the same "space:token" form that join(invite) splits.
     */
    suspend fun createInvite(): String { val id = selected ?: error("Выберите пространство"); return id + ":" + JSONObject(action("/invites")).getString("token") }
    suspend fun setRole(membershipId: String, role: String) { action("/members/$membershipId/role", JSONObject().put("role", role)) }
    suspend fun leave() { action("/leave"); back() }
    /**
     * Swaps in the server's version of a message with the same id; if no shown message matches,
     * the list is unchanged.
     */
    private fun replace(value: String) { val message = JSONObject(value); messages = messages.map { if (it.getString("id") == message.getString("id")) message else it } }
    suspend fun pin(id: String, pinned: Boolean) { val roomId = room ?: return; replace(action("/rooms/$roomId/messages/$id/pin", JSONObject().put("pinned", pinned))) }
    suspend fun report(id: String) { val roomId = room ?: return; action("/rooms/$roomId/messages/$id/report") }
    /**
     * The message is removed locally only after the request returns without throwing.
     */
    suspend fun delete(id: String) { val roomId = room ?: return; action("/rooms/$roomId/messages/$id/delete"); messages = messages.filterNot { it.getString("id") == id } }
    /**
     * Throws when no space is selected. The refresh runs before the raw response is returned, so
     * callers see updated state.
     */
    suspend fun action(path: String, body: JSONObject = JSONObject()): String { val id = selected ?: error("Выберите пространство"); val value = call("/$id$path", body); refresh(); return value }
    // Keeps a room's composer text; a stored unconfirmed send stays until it goes through.
    suspend fun saveDraft(space: String, roomId: String, text: String) { val key = "$space/$roomId/draft"; if (!JSONObject(cached(key) ?: "{}").has("id")) cache(key, JSONObject().put("text", text).toString()) }
    suspend fun draft(): String { val space = selected ?: return ""; val roomId = room ?: return ""; return JSONObject(cached("$space/$roomId/draft") ?: "{}").optString("text") }
    suspend fun send(text: String, edit: JSONObject? = null) {
        val space = selected ?: return; val roomId = room ?: return; val key = "$space/$roomId/draft"
        // An edit bypasses the draft store and replaces the message with the server's response.
        if (edit != null) return replace(action("/rooms/$roomId/messages/${edit.getString("id")}", JSONObject().put("text", text.trim())))
        val draft = JSONObject(cached(key) ?: "{}")
        // While an unconfirmed send is stored, only the same trimmed text may be sent, so the
        // pending message is retried rather than lost.
        if (draft.has("id") && draft.getString("text") != text.trim()) error("Сначала повторите отправку сохранённого сообщения")
        // The id is stored before the request, so a failed send is retried later with the same id
        // and text.
        val current = if (!draft.has("id")) { val value = JSONObject().put("id", UUID.randomUUID()).put("text", text.trim()); cache(key, value.toString()); value } else draft
        val message = JSONObject(call("/$space/rooms/$roomId/messages", current))
        // The shown list is the base only while the room is still open; otherwise its cached latest page is.
        val shown = if (selected == space && room == roomId) messages else JSONArray(cached("$space/$roomId/latest") ?: "[]").spaceObjects()
        val next = (shown + message).associateBy { it.getString("id") }.values.sortedBy { it.getLong("seq") }
        // Clears the draft and stores the merged latest page, capped at its last 100 messages, in
        // a single save.
        withContext(Dispatchers.IO) { database.saveSealedRecords(owner, mapOf("community/$key" to "{}", "community/$space/$roomId/latest" to JSONArray(next.takeLast(100)).toString())) }
        // A room left during the send still gets its cache updated, but the shown list is not
        // changed.
        if (selected == space && room == roomId) messages = next
    }
    /**
     * Closes the database opened at construction; the controller should not be used afterward.
     */
    override fun close() = database.close()
}

/**
 * Converts a JSON array into a list of its objects in order; getJSONObject throws if any element
 * is not an object.
 */
internal fun JSONArray.spaceObjects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)
