// Stand-in for the backend's chats, device registry, legacy encrypted envelopes and voice blobs
// (SERVER.md 2.3, 2.4, 2.8 and 3). Keys and envelopes are checked with the app's MessageCrypto.
package online.cyradex.server

import online.cyradex.crypto.FrameHeader
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.PublicIdentity
import online.cyradex.crypto.SealedMessage
import org.json.JSONObject

class Device(val id: String, val user: User, val public: PublicIdentity, val fingerprint: String) {
    var clientVersion = 2
    var session: Session? = null
    fun json() = obj("id" to id, "userId" to user.id, "encryptionKey" to public.encryptionKey, "signingKey" to public.signingKey, "fingerprint" to fingerprint)
}

class Row { var pinned = false; var readSeq = 0L; var stamp = 0L; var removed = false }
class Entry(val seq: Long, val createdAt: Long, val userId: String, val counts: Boolean)
class Stored(val sender: String, val ack: JSONObject, val envelopes: List<JSONObject>)
class Group(val id: String, var epoch: Long, var members: List<String>)

class Chat(val id: String, val members: List<String>, val createdAt: Long) {
    var seq = 0L
    val entries = ArrayList<Entry>()
    val rows = members.associateWith { Row() }
    val messages = LinkedHashMap<String, Stored>()
    val events = LinkedHashMap<String, JSONObject>()
    var group: Group? = null
    val voice = HashMap<String, ByteArray>()
    fun peer(user: String) = members.first { it != user }
}

class Messaging(private val b: Backend) {
    val chats = LinkedHashMap<String, Chat>()
    val devices = LinkedHashMap<String, Device>()

    fun chat(r: Req, id: String) = chats[id]?.takeIf { r.me.id in it.members && !it.rows.getValue(r.me.id).removed }
        ?: throw Fail(404, "Чат не найден", "not_found")

    fun chatDevices(c: Chat) = devices.values.filter { it.user.id in c.members }

    /** Takes the chat's next seq (shared by envelopes and MLS events) and tells both members. */
    fun append(c: Chat, user: String, counts: Boolean): Entry {
        val entry = Entry(++c.seq, b.now(), user, counts)
        c.entries += entry
        c.members.forEach { touch(c, it) }
        b.hint(c.members, "messages_changed")
        return entry
    }

    private fun touch(c: Chat, user: String) { c.rows.getValue(user).stamp = ++b.users.getValue(user).stamp }

    fun removeUser(user: User) {
        val gone = chats.values.filter { user.id in it.members }
        gone.forEach { c -> c.members.forEach { c.rows.getValue(it).removed = true; touch(c, it) } }
        b.hint(gone.flatMap { it.members }, "messages_changed")
    }

    private fun row(c: Chat, user: String): JSONObject {
        val own = c.rows.getValue(user)
        val peer = b.users.getValue(c.peer(user))
        return obj("id" to c.id, "peer" to b.profile(peer), "createdAt" to c.createdAt, "lastSeq" to c.seq,
            "lastActivity" to (c.entries.lastOrNull()?.createdAt ?: c.createdAt),
            "unreadCount" to c.entries.count { it.counts && it.userId != user && it.seq > own.readSeq },
            "pinned" to own.pinned, "readSeq" to own.readSeq, "peerReadSeq" to c.rows.getValue(peer.id).readSeq)
    }

    fun route(r: Req): Any? = when {
        r.on("GET", "chats/sync") -> {
            val me = r.me.id
            val after = r.long("after")
            val limit = r.long("limit", 50).coerceIn(1, 200).toInt()
            val changed = chats.values.filter { me in it.members && it.rows.getValue(me).stamp > after }.sortedBy { it.rows.getValue(me).stamp }
            val page = changed.take(limit)
            obj("items" to page.filter { !it.rows.getValue(me).removed }.map { row(it, me) },
                "removed" to page.filter { it.rows.getValue(me).removed }.map { it.id },
                "nextCursor" to (page.lastOrNull()?.rows?.getValue(me)?.stamp ?: after), "hasMore" to (changed.size > limit))
        }
        r.on("POST", "chats") -> {
            val name = r.body.getString("username").trim().removePrefix("@")
            val peer = b.users.values.firstOrNull { !it.deleted && it.verified && it.username.equals(name, true) }
                ?: throw Fail(404, "Пользователь не найден", "user_not_found")
            if (peer === r.me) throw Fail(400, "Нельзя начать чат с самим собой", "self_chat")
            val c = chats.values.firstOrNull { r.me.id in it.members && peer.id in it.members }
                ?: Chat(b.uuid(), listOf(r.me.id, peer.id), b.now()).also { chats[it.id] = it }
            c.members.forEach { touch(c, it) }
            b.hint(c.members, "messages_changed")
            row(c, r.me.id)
        }
        r.on("POST", "chats/*/state") -> {
            val c = chat(r, r.a(0))
            val own = c.rows.getValue(r.me.id)
            if (r.body.has("readSeq")) {
                own.readSeq = maxOf(own.readSeq, r.body.getLong("readSeq").coerceAtMost(c.seq))
                c.members.forEach { touch(c, it) }
                b.hint(c.members, "messages_changed")
            }
            if (r.body.has("pinned")) {
                own.pinned = r.body.getBoolean("pinned")
                touch(c, r.me.id)
                b.hint(listOf(r.me.id), "messages_changed")
            }
            row(c, r.me.id)
        }
        r.on("POST", "devices/challenge") -> {
            val nonce = b.secret()
            r.session!!.nonces += nonce
            obj("nonce" to nonce, "sessionId" to r.session.id)
        }
        r.on("POST", "devices") -> register(r)
        r.on("GET", "devices/*") -> (devices[r.a(0)] ?: throw Fail(404, "Устройство не найдено", "not_found")).json()
        r.on("GET", "chats/*/devices") -> chatDevices(chat(r, r.a(0))).map { it.json() }
        r.on("GET", "chats/*/identity") -> {
            val c = chat(r, r.a(0))
            listOf(r.me.id, c.peer(r.me.id)).map { b.identity.directory(it) ?: obj("userId" to it, "root" to null) }
        }
        r.on("POST", "chats/*/messages") -> send(r)
        r.on("GET", "chats/*/messages") -> {
            val c = chat(r, r.a(0))
            val device = r.q("deviceId").orEmpty()
            val after = r.long("after")
            val limit = r.long("limit", 25).coerceIn(1, 100).toInt()
            val found = c.messages.values.asSequence().filter { it.ack.getLong("seq") > after }.mapNotNull { stored ->
                stored.envelopes.firstOrNull { it.getString("recipientDeviceId") == device && it.getString("recipientUserId") == r.me.id }
                    ?.let { obj("seq" to stored.ack.getLong("seq"), "createdAt" to stored.ack.getLong("createdAt"), "envelope" to it) }
            }.take(limit + 1).toList()
            val page = found.take(limit)
            obj("items" to page, "nextCursor" to (page.lastOrNull()?.getLong("seq") ?: after), "hasMore" to (found.size > limit))
        }
        r.on("PUT", "chats/*/voice/*") -> {
            val c = chat(r, r.a(0))
            val id = b.requireId(r.a(1))
            if (r.bytes.isEmpty()) throw Fail(400, "Пустая запись", "empty")
            if (r.bytes.size > 8 * 1024 * 1024) throw Fail(413, "Файл слишком велик", "too_large")
            c.voice[id]?.let { if (!it.contentEquals(r.bytes)) throw Fail(409, "Запись с этим идентификатором уже загружена", "voice_conflict") }
            c.voice[id] = r.bytes
            obj("id" to id, "digest" to b.sha256(r.bytes), "size" to r.bytes.size)
        }
        r.on("GET", "chats/*/voice/*") -> chat(r, r.a(0)).voice[r.a(1)] ?: throw Fail(404, "Запись не найдена", "not_found")
        else -> null
    }

    private fun register(r: Req): JSONObject {
        val session = r.session!!
        val id = b.requireId(r.body.getString("deviceId"))
        val nonce = r.body.getString("nonce")
        if (!session.nonces.remove(nonce)) throw Fail(400, "Запросите проверку устройства заново", "invalid_nonce")
        val public = PublicIdentity(r.body.getString("encryptionKey"), r.body.getString("signingKey"))
        MessageCrypto.verifyRegistration(public, r.me.id, session.id, nonce, id, r.body.getString("proof"))
        val device = devices[id]?.also {
            if (it.user !== r.me || it.public != public) throw Fail(409, "Устройство уже зарегистрировано с другими ключами", "device_conflict")
        } ?: run {
            if (devices.values.count { it.user === r.me } >= 16) throw Fail(409, "Слишком много устройств", "too_many_devices")
            Device(id, r.me, public, MessageCrypto.fingerprint(public)).also { devices[id] = it }
        }
        device.clientVersion = maxOf(device.clientVersion, r.body.optInt("clientVersion", 2))
        if (device.session !== session) {
            device.session = session
            b.identity.sessionChanged(r.me)
        }
        return device.json()
    }

    private fun send(r: Req): JSONObject {
        val c = chat(r, r.a(0))
        val id = b.requireId(r.body.getString("messageId"))
        c.messages[id]?.let {
            if (it.sender != r.me.id) throw Fail(409, "Идентификатор сообщения занят", "duplicate_id")
            return it.ack
        }
        val envelopes = r.body.getJSONArray("envelopes").objects()
        val sender = envelopes.firstOrNull()?.getString("senderDeviceId")?.let(devices::get)?.takeIf { it.user === r.me }
            ?: throw Fail(400, "Неизвестное устройство отправителя", "unknown_device")
        if (b.mls && sender.clientVersion >= 3) throw Fail(426, "Этот чат перешёл на MLS", "mls_required")
        val targets = chatDevices(c).associateBy { it.id }
        if (envelopes.size != targets.size || envelopes.map { it.getString("recipientDeviceId") }.toSet() != targets.keys) {
            throw Fail(409, "Устройства собеседника изменились", "devices_changed")
        }
        envelopes.forEach { e ->
            val target = targets.getValue(e.getString("recipientDeviceId"))
            val header = FrameHeader(e.getString("chatId"), e.getString("messageId"), e.getString("senderUserId"), e.getString("senderDeviceId"),
                e.getString("recipientUserId"), e.getString("recipientDeviceId"), e.getString("senderFingerprint"), e.getString("recipientFingerprint"), e.getInt("version"))
            if (header.chatId != c.id || header.messageId != id || header.senderUserId != r.me.id || header.senderDeviceId != sender.id ||
                header.recipientUserId != target.user.id || header.recipientFingerprint != target.fingerprint
            ) throw Fail(400, "Конверт не прошёл проверку", "invalid_envelope")
            MessageCrypto.verify(sender.public, SealedMessage(header, e.getString("ciphertext"), e.getString("signature")))
        }
        val entry = append(c, r.me.id, true)
        val ack = obj("messageId" to id, "seq" to entry.seq, "createdAt" to entry.createdAt)
        c.messages[id] = Stored(r.me.id, ack, envelopes)
        return ack
    }
}
