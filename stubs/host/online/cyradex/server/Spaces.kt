// Stand-in for the backend's community Spaces (SERVER.md 2.11 and the Spaces notes): spaces,
// discovery, invites, members and roles, rooms, room messages with pages, search and an audit log.
package online.cyradex.server

import org.json.JSONObject

class Member(val user: User, val membershipId: String, var role: String)
class Room(val id: String, val title: String, val visibility: String) {
    val messages = LinkedHashMap<String, RoomMessage>()
}
class RoomMessage(val id: String, val seq: Long, val user: User, var text: String, val createdAt: Long) {
    var editedAt: Long? = null
    var deleted = false
    var pinned = false
    val reports = HashSet<String>()
}
class Space(val id: String, val title: String, val description: String, val visibility: String) {
    val members = LinkedHashMap<String, Member>()
    val rooms = LinkedHashMap<String, Room>()
    val invites = HashMap<String, Long>()
    val audit = ArrayList<JSONObject>()
}

class Spaces(private val b: Backend) {
    private val spaces = LinkedHashMap<String, Space>()
    private val ranks = mapOf("banned" to 0, "member" to 1, "moderator" to 2, "admin" to 3, "owner" to 4)

    private fun rank(s: Space, user: User) = ranks.getValue(s.members[user.id]?.role ?: "banned")

    private fun space(r: Req, need: Int = 1): Space {
        val s = spaces[r.a(0)] ?: throw Fail(404, "Пространство не найдено", "not_found")
        if (rank(s, r.me) < need) throw Fail(if (s.members[r.me.id] == null) 404 else 403, "Недостаточно прав", "forbidden")
        return s
    }

    private fun room(r: Req, s: Space) = s.rooms[r.a(1)]?.takeIf { it.visibility == "members" || rank(s, r.me) >= 3 }
        ?: throw Fail(404, "Комната не найдена", "not_found")

    private fun message(r: Req, room: Room) = room.messages[r.a(2)]?.takeIf { !it.deleted } ?: throw Fail(404, "Сообщение не найдено", "not_found")

    private fun json(s: Space, viewer: User) = obj("id" to s.id, "title" to s.title, "description" to s.description,
        "members" to s.members.values.count { it.role != "banned" }, "role" to s.members[viewer.id]?.role, "visibility" to s.visibility)

    private fun json(room: Room) = obj("id" to room.id, "title" to room.title, "visibility" to room.visibility)

    private fun json(m: RoomMessage, viewer: User) = obj("id" to m.id, "seq" to m.seq, "text" to m.text, "body" to m.text,
        "senderName" to m.user.username, "author" to m.user.username, "userId" to m.user.id, "mine" to (m.user === viewer),
        "createdAt" to m.createdAt, "editedAt" to m.editedAt, "pinned" to m.pinned, "deleted" to m.deleted)

    private fun changed(s: Space, action: String?, target: String, extra: Collection<String> = emptyList()) {
        if (action != null) s.audit += obj("action" to action, "target" to target, "createdAt" to b.now())
        b.hint(s.members.keys + extra, "community_changed")
    }

    private fun title(r: Req, max: Int) = r.body.getString("title").trim().also {
        if (it.isEmpty()) throw Fail(400, "Укажите название", "bad_title")
        if (it.length > max) throw Fail(400, "Название длиннее $max символов", "bad_title")
    }

    fun route(r: Req): Any? = when {
        r.on("GET", "spaces") -> spaces.values.filter {
            if (r.q("discover") == "true") it.visibility == "public" else rank(it, r.me) >= 1
        }.map { json(it, r.me) }
        r.on("POST", "spaces") -> {
            val id = b.requireId(r.body.getString("id"))
            spaces[id]?.let { if (it.members[r.me.id]?.role != "owner") throw Fail(409, "Идентификатор занят", "duplicate_id") } ?: run {
                val visibility = r.body.optString("visibility", "private")
                if (visibility !in setOf("private", "public")) throw Fail(400, "Неизвестная видимость", "bad_visibility")
                val s = Space(id, title(r, 80), r.body.optString("description").trim().take(500), visibility)
                s.members[r.me.id] = Member(r.me, b.uuid(), "owner")
                Room(b.uuid(), "Общая", "members").let { s.rooms[it.id] = it }
                spaces[id] = s
                changed(s, "create", s.title)
            }
            obj("id" to id)
        }
        r.on("POST", "spaces/*/join") -> {
            val s = spaces[r.a(0)] ?: throw Fail(404, "Пространство не найдено", "not_found")
            when (s.members[r.me.id]?.role) {
                "banned" -> throw Fail(403, "Вы заблокированы в этом пространстве", "banned")
                null -> {
                    val token = r.body.nullable("token")
                    if (s.visibility != "public" && (token == null || (s.invites[token] ?: 0) < b.now())) throw Fail(403, "Приглашение недействительно", "invalid_invite")
                    s.members[r.me.id] = Member(r.me, b.uuid(), "member")
                    changed(s, "join", r.me.username)
                }
            }
            obj()
        }
        r.on("POST", "spaces/*/invites") -> {
            val s = space(r, 3)
            val token = b.secret()
            s.invites[token] = b.now() + 7 * 86_400
            changed(s, "invite", r.me.username)
            obj("token" to token)
        }
        r.on("POST", "spaces/*/leave") -> {
            val s = space(r)
            if (s.members[r.me.id]?.role == "owner") throw Fail(409, "Владелец не может покинуть пространство", "owner_leave")
            s.members.remove(r.me.id)
            changed(s, "leave", r.me.username, listOf(r.me.id))
            obj()
        }
        r.on("GET", "spaces/*/members") -> space(r).members.values.map {
            obj("id" to it.user.id, "membershipId" to it.membershipId, "username" to it.user.username, "displayName" to it.user.username, "role" to it.role)
        }
        r.on("POST", "spaces/*/members/*/role") -> {
            val s = space(r, 3)
            val target = s.members.values.firstOrNull { it.membershipId == r.a(1) } ?: throw Fail(404, "Участник не найден", "not_found")
            val role = r.body.getString("role")
            val owner = rank(s, r.me) == 4
            if (role !in ranks || (!owner && (ranks.getValue(role) >= 3 || ranks.getValue(target.role) >= 3))) throw Fail(403, "Недостаточно прав", "forbidden")
            if (target.user === r.me) throw Fail(409, "Нельзя изменить собственную роль", "own_role")
            if (role == "owner") s.members.getValue(r.me.id).role = "admin"
            target.role = role
            changed(s, "role", "${target.user.username}: $role")
            obj()
        }
        r.on("GET", "spaces/*/audit") -> space(r, 3).audit.reversed()
        r.on("GET", "spaces/*/rooms") -> space(r).let { s -> s.rooms.values.filter { it.visibility == "members" || rank(s, r.me) >= 3 }.map(::json) }
        r.on("POST", "spaces/*/rooms") -> {
            val s = space(r, 3)
            val id = b.requireId(r.body.getString("id"))
            val room = s.rooms[id] ?: run {
                val visibility = r.body.optString("visibility", "members")
                if (visibility !in setOf("members", "admins")) throw Fail(400, "Неизвестная видимость", "bad_visibility")
                Room(id, title(r, 80), visibility).also { s.rooms[id] = it; changed(s, "room", it.title) }
            }
            json(room)
        }
        r.on("GET", "spaces/*/rooms/*/messages") -> {
            val s = space(r)
            val before = r.long("before", Long.MAX_VALUE)
            obj("items" to room(r, s).messages.values.filter { !it.deleted && it.seq < before }.takeLast(50).map { json(it, r.me) })
        }
        r.on("POST", "spaces/*/rooms/*/messages") -> {
            val s = space(r)
            val room = room(r, s)
            val id = b.requireId(r.body.getString("id"))
            val m = room.messages[id]?.also { if (it.user !== r.me) throw Fail(409, "Идентификатор занят", "duplicate_id") } ?: run {
                val text = r.body.getString("text").trim()
                if (text.isEmpty() || text.length > 4000) throw Fail(400, "Сообщение: от 1 до 4000 символов", "bad_text")
                RoomMessage(id, (room.messages.values.lastOrNull()?.seq ?: 0) + 1, r.me, text, b.now()).also { room.messages[id] = it; changed(s, null, room.title) }
            }
            json(m, r.me)
        }
        r.on("GET", "spaces/*/rooms/*/search") -> {
            val s = space(r)
            val query = r.q("q").orEmpty().trim()
            if (query.isEmpty()) emptyList<JSONObject>() else room(r, s).messages.values.filter {
                !it.deleted && (it.text.contains(query, true) || it.user.username.equals(query.removePrefix("@"), true))
            }.map { json(it, r.me) }
        }
        r.on("POST", "spaces/*/rooms/*/messages/*") -> {
            val s = space(r)
            val m = message(r, room(r, s))
            if (m.user !== r.me) throw Fail(403, "Изменить сообщение может только автор", "forbidden")
            val text = r.body.getString("text").trim()
            if (text.isEmpty() || text.length > 4000) throw Fail(400, "Сообщение: от 1 до 4000 символов", "bad_text")
            m.text = text
            m.editedAt = b.now()
            changed(s, null, m.id)
            json(m, r.me)
        }
        r.on("POST", "spaces/*/rooms/*/messages/*/pin") -> {
            val s = space(r, 2)
            val m = message(r, room(r, s))
            m.pinned = r.body.getBoolean("pinned")
            changed(s, if (m.pinned) "pin" else "unpin", m.id)
            json(m, r.me)
        }
        r.on("POST", "spaces/*/rooms/*/messages/*/report") -> {
            val s = space(r)
            message(r, room(r, s)).reports += r.me.id
            obj()
        }
        r.on("POST", "spaces/*/rooms/*/messages/*/delete") -> {
            val s = space(r)
            val m = message(r, room(r, s))
            if (m.user !== r.me && rank(s, r.me) < 2) throw Fail(403, "Недостаточно прав", "forbidden")
            m.deleted = true
            changed(s, "delete", m.id)
            obj()
        }
        else -> null
    }
}
