// Stand-in for the messenger's backend server (SERVER.md): one in-memory state, HTTP under
// /test-api/v1/ and the WebSocket hints, served by okhttp's MockWebServer on 127.0.0.1.
package online.cyradex.server

import java.net.InetAddress
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.fixedRateTimer
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Fail(val status: Int, message: String, val code: String? = null) : Exception(message)

class Req(val method: String, val path: List<String>, val url: HttpUrl, val body: JSONObject, val bytes: ByteArray, val session: Session?) {
    var args: List<String> = emptyList()
    val me: User get() = session!!.user
    fun q(name: String) = url.queryParameter(name)
    fun long(name: String, default: Long = 0) = q(name)?.toLongOrNull() ?: default
    /** Matches "chats/{...}/messages"-style patterns where * takes one path segment into [args]. */
    fun on(method: String, pattern: String): Boolean {
        val parts = if (pattern.isEmpty()) emptyList() else pattern.split('/')
        if (method != this.method || parts.size != path.size) return false
        val found = ArrayList<String>()
        parts.forEachIndexed { i, p -> if (p == "*") found += path[i] else if (p != path[i]) return false }
        args = found
        return true
    }
    fun a(i: Int) = args[i]
}

class User(val id: String, var email: String, var username: String, var password: String) {
    var verified = false
    var deleted = false
    var stamp = 0L
    var allowIncoming = true
    var recommendations = true
    val following = HashSet<String>()
    val blocked = HashSet<String>()
    val revisions = LongArray(4)
}

class Session(val id: String, val token: String, val user: User, val deviceName: String) {
    var revoked = false
    val nonces = HashSet<String>()
}

class Backend(val mls: Boolean = false) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }
    private val random = SecureRandom()
    @Suppress("UNCHECKED_CAST")
    val outbox = System.getProperties().getOrPut("cyradex.outbox") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>
    @Suppress("UNCHECKED_CAST")
    private val pushes = System.getProperties().getOrPut("cyradex.push") { ConcurrentHashMap<String, MutableSet<String>>() } as MutableMap<String, MutableSet<String>>
    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    private val codes = HashMap<String, Triple<User, String, Long>>()
    private val sockets = HashMap<WebSocket, Session>()
    private var heartbeat: Timer? = null
    internal val messaging = Messaging(this)
    internal val identity = Identity(this)
    private val calls = Calls(this)
    private val feed = Feed(this)
    private val spaces = Spaces(this)

    fun start(): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        // Listens only on the loopback address, on a port the system picks at each start, so a
        // client must use the URL that start() returns rather than a fixed address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        heartbeat = fixedRateTimer("backend-heartbeat", true, 25_000, 25_000) { beat() }
        return "http://127.0.0.1:${server.port}/test-api/v1/"
    }

    fun stop() { heartbeat?.cancel(); server.shutdown() }

    fun now() = System.currentTimeMillis() / 1000
    fun uuid() = UUID.randomUUID().toString()
    fun secret(bytes: Int = 16) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun requireId(value: String) = value.also { if (runCatching { UUID.fromString(it).toString() }.getOrNull() != it) throw Fail(400, "Неверный идентификатор", "invalid_id") }
    fun user(id: String) = users[id]?.takeIf { !it.deleted }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(404, obj("message" to "Не найдено"))
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        if (segments.size < 2 || segments[0] != "test-api" || segments[1] != "v1") return reply(404, obj("message" to "Не найдено"))
        val path = segments.drop(2)
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val raw = request.body.readByteArray()
        synchronized(this) {
            val session = sessions[token]?.takeIf { !it.revoked && !it.user.deleted }
            if (path == listOf("ws")) {
                return if (session == null) reply(401, obj("message" to "Войдите снова"))
                else MockResponse().withWebSocketUpgrade(Hub(session))
            }
            return try {
                if (path.firstOrNull() != "auth" && session == null) throw Fail(401, "Войдите снова", "unauthorized")
                val json = request.getHeader("Content-Type").orEmpty().contains("json")
                val body = if (json && raw.isNotEmpty()) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject()
                val req = Req(request.method.orEmpty(), path, url, body, raw, session)
                when (val result = route(req)) {
                    is ByteArray -> MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(result))
                    else -> reply(200, js(result))
                }
            } catch (failure: Fail) {
                reply(failure.status, obj("message" to failure.message).apply { failure.code?.let { put("code", it) } })
            } catch (failure: GeneralSecurityException) {
                reply(400, obj("message" to "Подпись или ключ не прошли проверку", "code" to "invalid_signature"))
            } catch (failure: JSONException) {
                reply(400, obj("message" to "Некорректный запрос", "code" to "bad_request"))
            } catch (failure: IllegalArgumentException) {
                reply(400, obj("message" to "Некорректный запрос", "code" to "bad_request"))
            } catch (failure: RuntimeException) {
                reply(500, obj("message" to "Внутренняя ошибка сервера: $failure", "code" to "internal"))
            }
        }
    }

    private fun reply(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun route(r: Req): Any = auth(r) ?: messaging.route(r) ?: identity.route(r) ?: calls.route(r) ?: feed.route(r) ?: spaces.route(r)
        ?: throw Fail(404, "Не найдено", "not_found")

    // Accounts, sessions, push devices and capabilities (SERVER.md 2.1, 2.2).
    private fun auth(r: Req): Any? = when {
        // This fixed answer tells the client that verification and reset codes are read from the
        // shared outbox map, since this backend delivers no email.
        r.on("GET", "auth/config") -> obj("emailDelivery" to "outbox")
        r.on("POST", "auth/register") -> {
            val email = r.body.getString("email").trim().lowercase()
            val name = r.body.getString("username").trim()
            val password = r.body.getString("password")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Проверьте адрес почты", "invalid_email")
            if (!Regex("[A-Za-z0-9_]{3,32}").matches(name)) throw Fail(400, "Имя: от 3 до 32 латинских букв, цифр или _", "invalid_username")
            checkPassword(password)
            val existing = users.values.firstOrNull { !it.deleted && it.email == email }
            if (existing?.verified == true) throw Fail(409, "Этот адрес уже зарегистрирован", "email_taken")
            if (users.values.any { !it.deleted && it !== existing && it.username.equals(name, true) }) throw Fail(409, "Это имя уже занято", "username_taken")
            val user = existing?.also { it.username = name; it.password = password } ?: User(uuid(), email, name, password).also { users[it.id] = it }
            mail(user, "verify")
            obj("status" to "pending")
        }
        r.on("POST", "auth/resend-email") -> {
            val email = r.body.getString("email").trim().lowercase()
            users.values.firstOrNull { !it.deleted && !it.verified && it.email == email }?.let { mail(it, "verify") }
            obj()
        }
        r.on("POST", "auth/verify-email") -> {
            val user = redeem(r.body.getString("token"), "verify")
            user.verified = true
            obj("status" to "verified")
        }
        r.on("POST", "auth/recovery") -> {
            val email = r.body.getString("email").trim().lowercase()
            users.values.firstOrNull { !it.deleted && it.verified && it.email == email }?.let { mail(it, "reset") }
            obj()
        }
        r.on("POST", "auth/reset-password") -> {
            val password = r.body.getString("password")
            checkPassword(password)
            val user = redeem(r.body.getString("token"), "reset")
            user.password = password
            sessions.values.filter { it.user === user }.forEach { revoke(it) }
            obj()
        }
        r.on("POST", "auth/login") -> {
            val login = r.body.getString("email").trim()
            val user = users.values.firstOrNull { !it.deleted && (it.email == login.lowercase() || it.username.equals(login, true)) && it.password == r.body.getString("password") }
                ?: throw Fail(401, "Неверная почта или пароль", "invalid_credentials")
            if (!user.verified) throw Fail(403, "Подтвердите адрес почты", "email_not_verified")
            val session = Session(uuid(), secret(32), user, r.body.optString("deviceName").ifBlank { "Устройство" })
            sessions[session.token] = session
            obj("token" to session.token, "user" to profile(user))
        }
        r.on("GET", "me") -> profile(r.me)
        r.on("GET", "sessions") -> sessions.values.filter { it.user === r.me && !it.revoked }
            .map { obj("id" to it.id, "deviceName" to it.deviceName, "current" to (it === r.session)) }
        r.on("DELETE", "sessions/*") -> {
            revoke(sessions.values.firstOrNull { it.id == r.a(0) && it.user === r.me && !it.revoked } ?: throw Fail(404, "Сеанс не найден", "not_found"))
            obj()
        }
        r.on("POST", "account/delete") -> {
            val user = r.me
            if (user.password != r.body.optString("password")) throw Fail(403, "Неверный пароль", "invalid_password")
            user.deleted = true
            sessions.values.filter { it.user === user }.forEach { revoke(it) }
            messaging.removeUser(user)
            obj()
        }
        r.on("POST", "push/device") -> {
            // Push tokens only pile up in a map kept in the system properties; no code in Backend
            // reads that map back, so no push is ever sent to them.
            pushes.getOrPut(r.me.id) { ConcurrentHashMap.newKeySet() } += r.body.getString("token")
            obj()
        }
        // These are fixed answers: encrypted transport is always reported ready, MLS only when the
        // Backend was built with mls = true, and the media capabilities below are always on.
        r.on("GET", "capabilities") -> obj("encryptedTransportReady" to true, "mlsTransportReady" to mls)
        r.on("GET", "media/capabilities") -> obj("voiceMessages" to true, "calls" to true)
        else -> null
    }

    fun profile(user: User) = obj("id" to user.id, "username" to user.username)

    private fun checkPassword(password: String) {
        if (password.length < 8) throw Fail(400, "Пароль должен быть не короче 8 символов", "weak_password")
    }

    /** "Sends" a six-digit code: the outbox (shared across class loaders) keeps the last one per address. */
    private fun mail(user: User, kind: String) {
        codes.entries.removeIf { it.value.first === user && it.value.second == kind }
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in codes)
        codes[code] = Triple(user, kind, now() + 900)
        outbox[user.email] = code
    }

    private fun redeem(code: String, kind: String): User {
        val entry = codes[code.trim()]?.takeIf { it.second == kind && it.third >= now() && !it.first.deleted }
            ?: throw Fail(400, "Неверный или просроченный код", "invalid_token")
        codes.remove(code.trim())
        return entry.first
    }

    fun revoke(session: Session) {
        session.revoked = true
        sockets.filterValues { it === session }.keys.forEach { it.close(1008, "revoked") }
        identity.sessionChanged(session.user)
    }

    // WebSocket hints (SERVER.md 4): counters per area feed the heartbeat revisions.
    fun hint(to: Collection<String>, type: String) {
        val area = when (type) { "identity_changed" -> 1; "feed_changed" -> 2; "community_changed" -> 3; else -> 0 }
        val text = obj("type" to type).toString()
        to.toSet().forEach { id ->
            val user = users[id] ?: return@forEach
            user.revisions[area]++
            sockets.filterValues { it.user === user }.keys.forEach { it.send(text) }
        }
    }

    private fun beat() = synchronized(this) {
        sockets.forEach { (socket, session) ->
            val r = session.user.revisions
            socket.send(obj("type" to "heartbeat", "revision" to r[0], "identityRevision" to r[1], "feedRevision" to r[2], "communityRevision" to r[3]).toString())
        }
    }

    private inner class Hub(val session: Session) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Backend) { sockets[webSocket] = session }
            webSocket.send(obj("type" to "ready").toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Backend) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Backend) { sockets.remove(webSocket) }
        }
    }
}

fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, js(value)) } }

fun js(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().apply { value.forEach { put(js(it)) } }
    else -> value
}

fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
fun JSONArray.strings() = (0 until length()).map(::getString)
fun JSONObject.nullable(key: String): String? = if (isNull(key)) null else getString(key)
