// Stand-in for the backend's feed (SERVER.md 2.10): posts, reposts, sections with expiring
// page cursors, comments, reactions, saves, follows, reports, blocks and preferences.
package online.cyradex.server

import org.json.JSONObject

class Post(val id: String, val author: User, var text: String, var visibility: String, var commentsEnabled: Boolean, val originalId: String?, val createdAt: Long) {
    var pinned = false
    var editedAt: Long? = null
    var deleted = false
    var views = 0L
    val hearts = HashSet<String>()
    val savedBy = HashSet<String>()
    val comments = LinkedHashMap<String, Comment>()
    val reports = HashMap<String, Pair<String, String>>()
}

class Comment(val id: String, val seq: Long, val author: User, val parentId: String?, val text: String, val createdAt: Long) {
    var deleted = false
}

/** A page cursor: the rest of a section's order as it stood, valid for 15 minutes. */
class Snapshot(val user: User, val section: String, val ids: List<String>, val at: Long)

class Feed(private val b: Backend) {
    private val posts = LinkedHashMap<String, Post>()
    private val cursors = HashMap<String, Snapshot>()
    private val pageSize = 20

    private fun visible(post: Post, viewer: User) = !post.deleted && !post.author.deleted && post.author.id !in viewer.blocked &&
        viewer.id !in post.author.blocked && (post.visibility != "followers" || post.author === viewer || post.author.id in viewer.following)

    private fun post(r: Req, id: String) = posts[id]?.takeIf { visible(it, r.me) } ?: throw Fail(404, "Запись не найдена", "not_found")

    private fun json(post: Post, viewer: User): JSONObject = obj("id" to post.id, "authorId" to post.author.id, "author" to post.author.username,
        "text" to post.text, "visibility" to post.visibility, "commentsEnabled" to post.commentsEnabled, "pinned" to post.pinned,
        "originalId" to post.originalId, "createdAt" to post.createdAt, "editedAt" to post.editedAt, "views" to post.views,
        "reactions" to post.hearts.size, "saved" to (viewer.id in post.savedBy), "following" to (post.author.id in viewer.following),
        "comments" to post.comments.values.count { !it.deleted }, "mine" to (post.author === viewer),
    ).apply { if (viewer.id in post.hearts) put("ownReaction", "heart") }

    private fun comment(c: Comment) = obj("id" to c.id, "seq" to c.seq, "author" to c.author.username, "authorId" to c.author.id,
        "parentId" to c.parentId, "deleted" to c.deleted, "text" to if (c.deleted) "" else c.text, "createdAt" to c.createdAt)

    private fun section(viewer: User, name: String): Pair<List<Post>, String> {
        val all = posts.values.reversed().filter { visible(it, viewer) }
        return when (name) {
            "for_you" -> if (viewer.recommendations) all.sortedWith(compareByDescending<Post> { it.author.id in viewer.following }.thenByDescending { it.hearts.size }) to
                "Подборка: сначала подписки, затем популярные записи" else all to "Все записи по времени публикации"
            "following" -> all.filter { it.author.id in viewer.following } to "Записи авторов, на которых вы подписаны"
            "saved" -> all.filter { viewer.id in it.savedBy } to "Сохранённые записи"
            else -> throw Fail(400, "Неизвестный раздел", "bad_section")
        }
    }

    private fun page(viewer: User, section: String, ids: List<String>, explanation: String): JSONObject {
        val rest = ids.drop(pageSize)
        val cursor = if (rest.isEmpty()) null else b.secret().also { cursors[it] = Snapshot(viewer, section, rest, b.now()) }
        val items = ids.take(pageSize).mapNotNull { posts[it]?.takeIf { p -> visible(p, viewer) } }.map { json(it, viewer) }
        return obj("items" to items, "cursor" to cursor, "explanation" to explanation)
    }

    private fun changed(to: Collection<String> = b.users.keys) = b.hint(to, "feed_changed")

    fun route(r: Req): Any? = when {
        r.on("GET", "feed") -> {
            val name = r.q("section") ?: "for_you"
            val (list, explanation) = section(r.me, name)
            val token = r.q("cursor")
            if (token == null) page(r.me, name, list.map { it.id }, explanation) else {
                val snapshot = cursors[token]?.takeIf { it.user === r.me && it.section == name && it.at >= b.now() - 900 }
                    ?: throw Fail(410, "Лента обновилась", "cursor_expired")
                page(r.me, name, snapshot.ids, explanation)
            }
        }
        r.on("GET", "feed/preferences") -> obj("recommendations" to r.me.recommendations)
        r.on("POST", "feed/preferences") -> {
            r.me.recommendations = r.body.getBoolean("recommendations")
            cursors.values.removeIf { it.user === r.me }
            obj("recommendations" to r.me.recommendations)
        }
        r.on("POST", "feed/sync") -> {
            val ids = r.body.getJSONArray("ids").strings()
            if (ids.size > 100) throw Fail(400, "Слишком много записей", "too_many")
            val (found, removed) = ids.partition { id -> posts[id]?.let { visible(it, r.me) } == true }
            obj("items" to found.map { json(posts.getValue(it), r.me) }, "removed" to removed)
        }
        r.on("POST", "feed/posts") -> publish(r)
        r.on("POST", "feed/posts/*/edit") -> {
            val post = own(r)
            post.text = text(r, post.originalId != null)
            post.visibility = visibility(r)
            post.commentsEnabled = r.body.optBoolean("commentsEnabled", post.commentsEnabled)
            post.pinned = r.body.optBoolean("pinned", post.pinned)
            post.editedAt = b.now()
            changed()
            json(post, r.me)
        }
        r.on("POST", "feed/posts/*/delete") -> { own(r).deleted = true; changed(); obj() }
        r.on("POST", "feed/posts/*/view") -> post(r, r.a(0)).also { it.views++ }.let { json(it, r.me) }
        r.on("GET", "feed/posts/*") -> json(post(r, r.a(0)), r.me)
        r.on("GET", "feed/posts/*/comments") -> {
            val after = r.long("after")
            val found = post(r, r.a(0)).comments.values.filter { it.seq > after }.take(51)
            val page = found.take(50)
            obj("items" to page.map(::comment), "nextCursor" to (page.lastOrNull()?.seq ?: after), "hasMore" to (found.size > 50))
        }
        r.on("POST", "feed/posts/*/comments") -> {
            val post = post(r, r.a(0))
            val id = b.requireId(r.body.getString("id"))
            post.comments[id]?.let { if (it.author !== r.me) throw Fail(409, "Идентификатор занят", "duplicate_id"); comment(it) } ?: run {
                if (!post.commentsEnabled) throw Fail(403, "Комментарии отключены", "comments_disabled")
                val parent = r.body.nullable("parentId")
                if (parent != null && post.comments[parent]?.deleted != false) throw Fail(404, "Комментарий не найден", "not_found")
                val text = r.body.getString("text").trim()
                if (text.isEmpty()) throw Fail(400, "Пустой комментарий", "empty")
                if (text.length > 2000) throw Fail(413, "Комментарий слишком длинный", "too_long")
                val c = Comment(id, (post.comments.values.lastOrNull()?.seq ?: 0) + 1, r.me, parent, text, b.now())
                post.comments[id] = c
                changed()
                comment(c)
            }
        }
        r.on("POST", "feed/posts/*/comments/*/delete") -> {
            val post = post(r, r.a(0))
            val c = post.comments[r.a(1)] ?: throw Fail(404, "Комментарий не найден", "not_found")
            if (c.author !== r.me && post.author !== r.me) throw Fail(403, "Удалить может автор", "forbidden")
            c.deleted = true
            changed()
            obj()
        }
        r.on("POST", "feed/posts/*/reaction") -> {
            val post = post(r, r.a(0))
            when (r.body.nullable("reaction")) {
                null -> post.hearts -= r.me.id
                "heart" -> post.hearts += r.me.id
                else -> throw Fail(400, "Неизвестная реакция", "bad_reaction")
            }
            changed()
            json(post, r.me)
        }
        r.on("POST", "feed/posts/*/save") -> {
            val post = post(r, r.a(0))
            if (r.body.getBoolean("enabled")) post.savedBy += r.me.id else post.savedBy -= r.me.id
            changed(listOf(r.me.id))
            json(post, r.me)
        }
        r.on("POST", "feed/authors/*/follow") -> {
            val author = b.user(r.a(0)) ?: throw Fail(404, "Автор не найден", "not_found")
            if (author === r.me) throw Fail(400, "Нельзя подписаться на себя", "self_follow")
            if (r.body.getBoolean("enabled")) r.me.following += author.id else r.me.following -= author.id
            changed(listOf(r.me.id, author.id))
            obj()
        }
        r.on("POST", "feed/posts/*/report") -> {
            val post = post(r, r.a(0))
            val reason = r.body.getString("reason").trim()
            if (reason.isEmpty()) throw Fail(400, "Укажите причину", "empty")
            post.reports[r.body.getString("id")] = r.me.id to reason
            obj()
        }
        r.on("POST", "blocks/*") -> {
            val author = b.user(r.a(0)) ?: throw Fail(404, "Пользователь не найден", "not_found")
            if (author === r.me) throw Fail(400, "Нельзя заблокировать себя", "self_block")
            r.me.blocked += author.id
            r.me.following -= author.id
            changed(listOf(r.me.id))
            obj()
        }
        else -> null
    }

    private fun own(r: Req) = post(r, r.a(0)).also { if (it.author !== r.me) throw Fail(403, "Изменить запись может только автор", "forbidden") }

    private fun text(r: Req, repost: Boolean): String {
        val text = r.body.optString("text").trim()
        if (text.isEmpty() && !repost) throw Fail(422, "Пустая запись", "empty")
        if (text.length > 5000) throw Fail(413, "Запись слишком длинная", "too_long")
        return text
    }

    private fun visibility(r: Req) = r.body.optString("visibility", "public").also {
        if (it !in setOf("public", "followers")) throw Fail(422, "Неизвестная видимость", "bad_visibility")
    }

    private fun publish(r: Req): JSONObject {
        val id = b.requireId(r.body.getString("id"))
        posts[id]?.let {
            if (it.author !== r.me) throw Fail(409, "Идентификатор занят", "duplicate_id")
            return json(it, r.me)
        }
        val original = r.body.nullable("originalId")?.let { post(r, it).originalId ?: it }
        val post = Post(id, r.me, text(r, original != null), visibility(r), r.body.optBoolean("commentsEnabled", true), original, b.now())
        posts[id] = post
        changed()
        return json(post, r.me)
    }
}
