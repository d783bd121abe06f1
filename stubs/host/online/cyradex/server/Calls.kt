// Stand-in for the backend's call signalling (SERVER.md 2.9, 5): calls between chat members,
// invitations, joins through tickets for a media server at wss://calls.example, actions and privacy.
package online.cyradex.server

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Call(val id: String, val chatId: String, val video: Boolean, val callerId: String, val calleeId: String, val createdAt: Long) {
    var state = "active"
    var connected = false
    val participants = LinkedHashMap<String, String>()
    val invitedAt = HashMap<String, Long>()
    val seen = HashMap<String, Long>()
}

class Calls(private val b: Backend) {
    private val calls = LinkedHashMap<String, Call>()
    /**
     * The signing key is random bytes made anew for each Calls instance and shared with no media
     * server, so the tickets that ticket() signs pass no check outside this process.
     */
    private val key = b.secret(32).toByteArray()

    private fun live(call: Call) = call.state == "ringing" || call.state == "active"

    private fun json(call: Call) = obj("id" to call.id, "chatId" to call.chatId, "video" to call.video, "state" to call.state,
        "callerId" to call.callerId, "calleeId" to call.calleeId, "createdAt" to call.createdAt,
        "participants" to call.participants.map { (user, state) -> obj("userId" to user, "state" to state) })

    private fun changed(call: Call) = b.hint(call.participants.keys, "calls_changed")

    private fun count(call: Call, state: String) = call.participants.values.count { it == state }

    /**
     * An invitation unanswered for cyradex.ringSeconds (default 60) turns missed, and a participant
     * silent for 90 s has left; the call ends when fewer than two could still talk.
     */
    private fun expire(call: Call) {
        if (!live(call)) return
        val now = b.now()
        val ring = System.getProperty("cyradex.ringSeconds")?.toLongOrNull() ?: 60
        var changed = false
        call.participants.replaceAll { user, state ->
            when {
                state == "invited" && now - call.invitedAt.getValue(user) >= ring -> "missed".also { changed = true }
                state == "joined" && now - (call.seen[user] ?: 0) > 90 -> "left".also { changed = true }
                else -> state
            }
        }
        if (changed) settle(call, if (call.connected) "ended" else "missed")
    }

    private fun settle(call: Call, end: String) {
        if (count(call, "joined") < 2 && count(call, "invited") == 0) finish(call, end) else changed(call)
    }

    private fun finish(call: Call, state: String) {
        call.state = state
        call.participants.replaceAll { _, s -> if (s == "invited") "missed" else if (s == "joined") "left" else s }
        changed(call)
    }

    private fun find(r: Req, id: String) = calls[id]?.takeIf { r.me.id in it.participants }
        ?.also { if (it.participants[r.me.id] == "joined") it.seen[r.me.id] = b.now(); expire(it) }
        ?: throw Fail(404, "Звонок не найден", "not_found")

    private fun invite(call: Call, user: User) {
        val busy = !user.allowIncoming || calls.values.any { it !== call && live(it) && it.participants[user.id] == "joined" }
        call.participants[user.id] = if (busy) "busy" else "invited"
        call.invitedAt[user.id] = b.now()
    }

    private fun create(r: Req): Call {
        val chat = b.messaging.chat(r, r.body.getString("chatId"))
        val callee = b.users.getValue(chat.peer(r.me.id))
        val call = Call(b.requireId(r.body.getString("id")), chat.id, r.body.optBoolean("video"), r.me.id, callee.id, b.now())
        call.participants[r.me.id] = "joined"
        call.seen[r.me.id] = b.now()
        invite(call, callee)
        if (call.participants[callee.id] == "busy") call.state = "busy"
        calls[call.id] = call
        changed(call)
        return call
    }

    fun route(r: Req): Any? = when {
        r.on("GET", "calls") -> calls.values.filter { r.me.id in it.participants }.onEach(::expire).reversed().take(50).map(::json)
        r.on("GET", "calls/privacy") -> obj("allowIncoming" to r.me.allowIncoming)
        r.on("POST", "calls/privacy") -> { r.me.allowIncoming = r.body.getBoolean("allowIncoming"); obj("allowIncoming" to r.me.allowIncoming) }
        r.on("POST", "calls") -> json(calls[r.body.getString("id")]?.let { find(r, it.id) } ?: create(r))
        r.on("GET", "calls/*") -> json(find(r, r.a(0)))
        r.on("POST", "calls/*/token") -> {
            val call = find(r, r.a(0))
            if (!live(call) || call.participants[r.me.id] !in setOf("invited", "joined")) throw Fail(409, "Звонок завершён", "call_ended")
            if (call.participants.put(r.me.id, "joined") != "joined") {
                call.seen[r.me.id] = b.now()
                if (count(call, "joined") >= 2) call.connected = true
                changed(call)
            }
            // The media-server URL is a fixed address under the reserved example domain with the
            // call id as its path, and no media server is started here, so a client cannot
            // actually connect to it.
            obj("url" to "wss://calls.example/${call.id}", "token" to ticket(call, r.me))
        }
        r.on("POST", "calls/*/action") -> {
            val call = find(r, r.a(0))
            val own = call.participants[r.me.id]
            when (r.body.getString("action")) {
                "reject" -> if (live(call) && own == "invited") {
                    call.participants[r.me.id] = "rejected"
                    settle(call, if (call.connected) "ended" else "rejected")
                }
                "end" -> if (live(call)) {
                    call.participants[r.me.id] = if (own == "invited") "rejected" else "left"
                    if (count(call, "joined") < 2) finish(call, "ended") else changed(call)
                }
                else -> throw Fail(400, "Неизвестное действие", "bad_action")
            }
            obj()
        }
        r.on("POST", "calls/*/participants") -> {
            val call = find(r, r.a(0))
            if (!live(call)) throw Fail(409, "Звонок завершён", "call_ended")
            val user = b.users.values.firstOrNull { !it.deleted && it.verified && it.username.equals(r.body.getString("username").trim().removePrefix("@"), true) }
                ?: throw Fail(404, "Пользователь не найден", "user_not_found")
            if (call.participants[user.id] !in setOf("invited", "joined")) { invite(call, user); changed(call) }
            obj()
        }
        // The client ignores the response (SERVER.md 2.9); its next poll ends a call that is over.
        r.on("POST", "calls/*/heartbeat") -> { find(r, r.a(0)); obj() }
        else -> null
    }

    /** A media-server access token (HS256 JWT) for the call's room. */
    private fun ticket(call: Call, user: User): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val now = b.now()
        val claims = obj("iss" to "stand-in", "sub" to user.id, "name" to user.username, "nbf" to now, "exp" to now + 3600,
            "video" to obj("room" to call.id, "roomJoin" to true, "canPublish" to true, "canSubscribe" to true))
        val unsigned = encoder.encodeToString(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }
}
