/*
 * Keeps a paged post feed for one owner in Compose state, fed by the injected request function and
 * mirrored into sealed records in a local MessageDatabase. Sections load their head through first,
 * grow through next and refresh through sync, and every change to items ends in persist, so
 * restore can show the head of a section before the network answers. Calls that await the server
 * capture the section, cursor or open post beforehand and drop the result if it changed meanwhile.
 * Posts and comments are saved as drafts with a client-made UUID before sending, so a retry after
 * a lost response reuses the same id.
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
 * The request function gets a path without a leading slash, an HTTP method name and an optional
 * JSON body, and returns the response body text.
 */
class FeedController(
    context: Context,
    val owner: String,
    private val request: suspend (path: String, method: String, body: JSONObject?) -> String
) : AutoCloseable {
    /**
     * Every cached record here is stored under the owner and a key starting with feed/.
     */
    private val db = MessageDatabase(context, LocalVault(context), "cyradex_communities.db")
    /**
     * pageGate stops two next calls from fetching the same cursor at once, and syncGate does the
     * same for sync; first, select and the other actions take no lock.
     */
    private val pageGate = Mutex()
    private val syncGate = Mutex()

    var items by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var section by mutableStateOf("for_you")
        private set
    /**
     * A null cursor means there is no further page, and next then returns at once.
     */
    var cursor by mutableStateOf<String?>(null)
        private set
    var explanation by mutableStateOf("")
        private set
    var recommendations by mutableStateOf(true)
        private set
    var post by mutableStateOf<JSONObject?>(null)
        private set
    var comments by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var moreComments by mutableStateOf(false)
        private set
    var updates by mutableStateOf(false)
        private set
    var pending by mutableStateOf(false)
        private set
    /**
     * The seq of the last loaded comment; 0 asks the server for comments from the start.
     */
    private var commentCursor = 0L
    /**
     * Cursor returned with the head page; persist stores it instead of the latest cursor, so
     * restored items and cursor describe the same head of the list.
     */
    private var firstCursor: String? = null

    /**
     * A null body makes the call a GET and any body, even an empty object, a POST; the path is
     * appended to feed, so "?section=saved" becomes "feed?section=saved".
     */
    private suspend fun call(path: String = "", body: JSONObject? = null) =
        request("feed$path", if (body == null) "GET" else "POST", body)

    private suspend fun cached(name: String) = withContext(Dispatchers.IO) {
        db.sealedRecord(owner, "feed/$name")
    }

    private suspend fun cache(name: String, value: String) = withContext(Dispatchers.IO) {
        db.saveSealedRecords(owner, mapOf("feed/$name" to value))
    }

    /**
     * Caches the current section under its own name, keeping only the first 20 items, so a list of
     * 35 items is stored as 20.
     */
    private suspend fun persist() {
        cache(
            section,
            JSONObject()
                .put("items", JSONArray(items.take(20)))
                .put("cursor", firstCursor ?: JSONObject.NULL)
                .put("explanation", explanation)
                .toString()
        )
    }

    // Treats JSON null and empty strings alike as missing.
    private fun JSONObject.nullString(key: String) =
        if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

    /**
     * Each field is only overwritten when its cache record exists, so a section never cached keeps
     * whatever state it had.
     */
    suspend fun restore() {
        cached(section)?.let {
            val value = JSONObject(it)
            items = value.getJSONArray("items").spaceObjects()
            cursor = value.nullString("cursor")
            firstCursor = cursor
            explanation = value.optString("explanation")
        }
        cached("preferences")?.let {
            recommendations = JSONObject(it).getBoolean("recommendations")
        }
        pending = draft()?.optBoolean("pending") == true
    }

    /**
     * State is cleared before restore so items of the previous section are never shown under the
     * new one; if first then fails, the cached view stays.
     */
    suspend fun select(value: String) {
        section = value
        post = null
        comments = emptyList()
        items = emptyList()
        cursor = null
        updates = false
        restore()
        first()
    }

    /**
     * Resets the list to the server's head page, discarding the reply if the section was switched
     * while the call ran.
     */
    suspend fun first() {
        val current = section
        val value = JSONObject(call("?section=$current"))
        if (section != current) return
        items = value.getJSONArray("items").spaceObjects()
        cursor = value.nullString("cursor")
        firstCursor = cursor
        explanation = value.getString("explanation")
        updates = false
        persist()
    }

    /**
     * The return inside withLock leaves next entirely, since withLock is inline.
     */
    suspend fun next() {
        pageGate.withLock {
            val current = cursor ?: return
            val currentSection = section
            try {
                val value = JSONObject(
                    call(
                        "?section=$currentSection&cursor=${
                            URLEncoder.encode(
                                current,
                                "UTF-8"
                            )
                        }"
                    )
                )
                // A select or first that ran while this page loaded has replaced the list, so this
                // page would not fit after it.
                if (section != currentSection || cursor != current) return
                // associateBy keeps first insertion order but the last value, so a post repeated
                // on the new page replaces its old copy in place: items a,b plus page b2,c become
                // a,b2,c.
                items = (items + value.getJSONArray("items").spaceObjects())
                    .associateBy { it.getString("id") }.values.toList()
                cursor = value.nullString("cursor")
                persist()
            } catch (error: ApiFailure) {
                // 410: the paging cursor has expired, the feed changed on the server
                if (error.status == 410) updates = true
                throw error
            }
        }
    }

    suspend fun loadPreferences() {
        val value = call("/preferences")
        recommendations = JSONObject(value).getBoolean("recommendations")
        cache("preferences", value)
    }

    /**
     * The feed depends on this setting, so the head page is reloaded after it changes.
     */
    suspend fun preferences(enabled: Boolean) {
        val value = call("/preferences", JSONObject().put("recommendations", enabled))
        recommendations = JSONObject(value).getBoolean("recommendations")
        cache("preferences", value)
        first()
    }

    /**
     * Puts the server's copy of a post everywhere it is shown and caches it for open; in the saved
     * section, a post that is no longer saved leaves the list.
     */
    private suspend fun patch(value: JSONObject): JSONObject {
        val id = value.getString("id")
        items = items.map {
            if (it.getString("id") == id) value else it
        }
        if (section == "saved" && !value.getBoolean("saved")) {
            items = items.filterNot { it.getString("id") == id }
        }
        if (post?.optString("id") == id) post = value
        cache("post/$id", value.toString())
        persist()
        return value
    }

    /**
     * At the top with no post open, a full reload is cheaper than syncing; otherwise only known
     * posts are refreshed.
     */
    suspend fun sync(atTop: Boolean, visible: List<String>) {
        syncGate.withLock {
            if (atTop && post == null) {
                first()
            } else {
                // The open post goes first, then the visible ids or the last 99 items,
                // deduplicated and capped at 100; open post p with visible p,a gives p,a.
                val ids = (listOfNotNull(post?.optString("id")) +
                        visible.ifEmpty { items.takeLast(99).map { it.getString("id") } })
                    .distinct()
                    .take(100)
                if (ids.isNotEmpty()) {
                    val value = JSONObject(call("/sync", JSONObject().put("ids", JSONArray(ids))))
                    val current = value.getJSONArray("items").spaceObjects()
                        .associateBy { it.getString("id") }
                    val removedArray = value.getJSONArray("removed")
                    val removed = (0 until removedArray.length())
                        .map { removedArray.getString(it) }
                    // Removed posts leave the list and all others take the server copy when one
                    // came back.
                    items = items.filterNot { it.getString("id") in removed }
                        .map { current[it.getString("id")] ?: it }
                    val currentPostId = post?.optString("id")
                    if (currentPostId != null) {
                        if (currentPostId in removed) {
                            post = null
                            comments = emptyList()
                        } else {
                            post = current[currentPostId] ?: post
                        }
                    }
                    persist()
                }
                // This branch always sets updates, also when there were no ids to send.
                updates = true
                if (post != null) loadComments(false)
            }
        }
    }

    suspend fun draft() =
        cached("draft")?.let { JSONObject(it) }

    /**
     * A pending draft may already have reached the server under its id, so it must be retried or
     * discarded, never overwritten; the copy keeps the caller's object unchanged.
     */
    suspend fun saveDraft(value: JSONObject) {
        if (draft()?.optBoolean("pending") == true) {
            error("Повторите отправку сохранённой записи или удалите черновик")
        }
        cache("draft", JSONObject(value.toString()).put("pending", false).toString())
    }

    /**
     * Removing the record also clears a pending draft, after which the next publish gets a new id.
     */
    suspend fun discardDraft() {
        withContext(Dispatchers.IO) {
            db.commitMls(
                owner,
                MlsDatabaseChanges(emptyMap(), removeRecords = setOf("feed/draft"))
            )
        }
        pending = false
    }

    suspend fun publish(value: JSONObject): JSONObject {
        val existing = draft()
        // A pending draft is a post already sent once; only an identical retry may reuse its id.
        val queued = if (existing?.optBoolean("pending") == true) {
            // Any difference in these four fields from the pending draft throws, since the server
            // may already hold the first attempt.
            listOf("text", "visibility", "commentsEnabled", "originalId").forEach {
                if (existing.opt(it) != value.opt(it)) {
                    error("Повторите исходную публикацию или удалите черновик")
                }
            }
            existing
        } else {
            // The draft is cached as pending before the call, so a crash or lost reply leaves it
            // to be retried with the same id.
            JSONObject(value.toString())
                .put("id", UUID.randomUUID())
                .put("pending", true)
                .also { cache("draft", it.toString()) }
        }
        pending = true
        // The pending flag is local bookkeeping and is not sent.
        val request = JSONObject(queued.toString()).apply { remove("pending") }
        val item = try {
            JSONObject(call("/posts", request))
        } catch (error: ApiFailure) {
            // Only rejections that a retry cannot fix release the draft; others keep it pending.
            if (error.status !in listOf(400, 403, 404, 413, 422, 429)) throw error
            cache("draft", JSONObject(queued.toString()).put("pending", false).toString())
            pending = false
            throw error
        }
        // The created post is cached and the draft removed in one commit; the post is not added to
        // items.
        withContext(Dispatchers.IO) {
            db.commitMls(
                owner,
                MlsDatabaseChanges(
                    mapOf("feed/post/${item.getString("id")}" to item.toString()),
                    removeRecords = setOf("feed/draft")
                )
            )
        }
        pending = false
        return item
    }

    /**
     * A null body makes this a GET of the edit path; the reply is applied through patch.
     */
    suspend fun edit(value: JSONObject, body: JSONObject?): JSONObject =
        patch(JSONObject(call("/posts/${value.getString("id")}/edit", body)))

    /**
     * Removes the post locally only after the server call succeeds, closing it if it was open.
     */
    suspend fun delete(value: JSONObject) {
        val id = value.getString("id")
        call("/posts/$id/delete", JSONObject())
        items = items.filterNot { it.getString("id") == id }
        if (post?.optString("id") == id) closePost()
        persist()
    }

    /**
     * Shows the cached copy first, falling back to the copy in the list, then replaces it with the
     * server's view reply.
     */
    suspend fun open(id: String) {
        val shown = cached("post/$id")?.let { JSONObject(it) } ?: items.firstOrNull {
            it.getString("id") == id
        }
        post = shown
        comments = JSONArray(cached("comments/$id") ?: "[]").spaceObjects()
        // Cached comments continue from their last seq, or from 0 when there are none.
        commentCursor = comments.lastOrNull()?.optLong("seq") ?: 0
        val value = patch(JSONObject(call("/posts/$id/view", JSONObject())))
        // A post closed or replaced while the call ran stays closed or replaced.
        if (post === shown) post = value
        if (post?.optString("id") == id) loadComments(false)
    }

    fun closePost() {
        post = null
        comments = emptyList()
        moreComments = false
    }

    /**
     * With more false the list is replaced from the start; with more true the next page is merged
     * after the current one.
     */
    suspend fun loadComments(more: Boolean) {
        val current = post ?: return
        val id = current.getString("id")
        val value = JSONObject(
            call(
                "/posts/$id/comments?after=${if (more) commentCursor else 0}"
            )
        )
        // The user opened another post or closed this one while the call ran.
        if (post?.optString("id") != id) return
        comments = (if (more) comments + value.getJSONArray("items")
            .spaceObjects() else value.getJSONArray("items").spaceObjects())
            .associateBy { it.getString("id") }.values.toList()
        commentCursor = value.getLong("nextCursor")
        moreComments = value.getBoolean("hasMore")
        // Only the first 50 comments are cached per post.
        cache("comments/$id", JSONArray(comments.take(50)).toString())
    }

    suspend fun commentDraft() = post?.optString("id")?.let {
        cached("comment-draft/$it")?.let { value -> JSONObject(value) }
    }

    suspend fun discardComment() {
        post?.optString("id")?.let {
            withContext(Dispatchers.IO) {
                db.commitMls(
                    owner,
                    MlsDatabaseChanges(emptyMap(), removeRecords = setOf("feed/comment-draft/$it"))
                )
            }
        }
    }

    /**
     * Like publish, an unsent comment draft is resent with its id and only when text, compared
     * trimmed, and parent match; nullString makes a stored null and empty parent equal to a null
     * parent.
     */
    suspend fun comment(text: String, parent: String?) {
        val id = post?.getString("id") ?: return
        val existing = cached("comment-draft/$id")?.let { JSONObject(it) }
        val request = existing?.also {
            if (it.getString("text") != text.trim() || it.nullString("parentId") != parent) {
                error("Повторите сохранённый комментарий или удалите черновик")
            }
        } ?: JSONObject()
            .put("id", UUID.randomUUID())
            .put("text", text.trim())
            .put("parentId", parent ?: JSONObject.NULL)
            .also { cache("comment-draft/$id", it.toString()) }
        val value = JSONObject(call("/posts/$id/comments", request))
        // If the server returns an id already in the list, as on a retried send, the comment count
        // is not raised again.
        val created = comments.none { it.getString("id") == value.getString("id") }
        // Comments without seq sort as 0.
        val next = (comments + value).associateBy { it.getString("id") }
            .values.sortedBy { it.optLong("seq") }
        withContext(Dispatchers.IO) {
            db.commitMls(
                owner,
                MlsDatabaseChanges(
                    mapOf("feed/comments/$id" to JSONArray(next.take(50)).toString()),
                    removeRecords = setOf("feed/comment-draft/$id")
                )
            )
        }
        // The cache is written even if the post was closed meanwhile, but visible state only
        // changes for the same post.
        if (post?.optString("id") == id) {
            comments = next
            // A new object replaces the one held in state instead of mutating it.
            if (created) post = JSONObject(post!!.toString())
                .put("comments", post!!.getLong("comments") + 1)
        }
    }

    /**
     * After deletion the comments reload from the start and the post is fetched again by GET for
     * its new counts.
     */
    suspend fun deleteComment(value: JSONObject) {
        val id = post?.getString("id") ?: return
        call("/posts/$id/comments/${value.getString("id")}/delete", JSONObject())
        loadComments(false)
        patch(JSONObject(call("/posts/$id")))
    }

    /**
     * A null reaction is sent as JSON null.
     */
    suspend fun react(value: JSONObject, reaction: String?) = patch(
        JSONObject(
            call(
                "/posts/${value.getString("id")}/reaction",
                JSONObject().put("reaction", reaction ?: JSONObject.NULL)
            )
        )
    )

    /**
     * Requests the opposite of the saved flag on the object passed in.
     */
    suspend fun save(value: JSONObject) = patch(
        JSONObject(
            call(
                "/posts/${value.getString("id")}/save",
                JSONObject().put("enabled", !value.getBoolean("saved"))
            )
        )
    )

    /**
     * The reply is not read, so every item and the open post by this author get the new flag
     * locally.
     */
    suspend fun follow(value: JSONObject) {
        val author = value.getString("authorId")
        val enabled = !value.getBoolean("following")
        call("/authors/$author/follow", JSONObject().put("enabled", enabled))
        items = items.map {
            if (it.getString("authorId") == author) {
                JSONObject(it.toString()).put("following", enabled)
            } else {
                it
            }
        }
        if (post?.optString("authorId") == author) {
            post = JSONObject(post!!.toString()).put("following", enabled)
        }
        persist()
    }

    /**
     * Each call sends a fresh UUID as the report id.
     */
    suspend fun report(value: JSONObject, reason: String) {
        call(
            "/posts/${value.getString("id")}/report",
            JSONObject().put("id", UUID.randomUUID()).put("reason", reason)
        )
    }

    /**
     * The block call goes outside the feed path; afterwards every post by that author leaves the
     * list and an open one is closed.
     */
    suspend fun block(value: JSONObject) {
        request("blocks/${value.getString("authorId")}", "POST", JSONObject())
        val author = value.getString("authorId")
        items = items.filterNot { it.getString("authorId") == author }
        if (post?.optString("authorId") == author) closePost()
        persist()
    }

    override fun close() {
        db.close()
    }
}
