// Stand-in for the backend's MLS identity directory, key packages and chat MLS relay
// (SERVER.md 2.5-2.7 and 3.6). Every proof is checked with the app's MessageCrypto.
package online.cyradex.server

import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import java.util.Base64
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.MlsRelayHeader
import org.json.JSONObject

class Directory(val user: User) {
    var revision = 0L
    var root: JSONObject? = null
    val links = ArrayList<JSONObject>()
    /** Device id to its entry, without the computed device, deviceName and active fields. */
    val entries = LinkedHashMap<String, JSONObject>()
}

class Identity(private val b: Backend) {
    private val directories = HashMap<String, Directory>()
    private val packages = LinkedHashMap<String, JSONObject>()
    private val used = HashSet<String>()

    private fun devices() = b.messaging.devices

    private fun live(deviceId: String) = devices()[deviceId]?.session?.revoked == false

    private fun active(d: Directory, id: String) = d.entries[id]?.getString("status") == "approved" && live(id)

    fun activeDevices(user: String) = directories[user]?.let { d -> d.entries.keys.filter { active(d, it) } }.orEmpty()

    private fun activeDevices(c: Chat) = c.members.flatMap(::activeDevices).sorted()

    fun directory(user: String): JSONObject? {
        val d = directories[user]?.takeIf { it.root != null } ?: return null
        return obj("userId" to user, "revision" to d.revision, "root" to d.root, "links" to d.links,
            "devices" to d.entries.keys.map { entry(d, it) })
    }

    private fun entry(d: Directory, id: String): JSONObject {
        val device = devices().getValue(id)
        return JSONObject(d.entries.getValue(id).toString()).put("device", device.json())
            .put("deviceName", device.session?.deviceName ?: "Устройство").put("active", active(d, id))
    }

    /** Each directory change bumps its revision and tells the owner and everyone sharing a chat. */
    private fun changed(d: Directory) {
        d.revision++
        val peers = b.messaging.chats.values.filter { d.user.id in it.members }.flatMap { it.members }
        b.hint(peers + d.user.id, "identity_changed")
    }

    /** A device's liveness follows its session, so a session change may change "active". */
    fun sessionChanged(user: User) { directories[user.id]?.takeIf { it.root != null }?.let(::changed) }

    private fun raw(value: String, size: Int): ByteArray {
        val bytes = try { Base64.getDecoder().decode(value) } catch (_: IllegalArgumentException) { throw GeneralSecurityException("base64") }
        if (bytes.size != size || Base64.getEncoder().encodeToString(bytes) != value) throw GeneralSecurityException("base64")
        return bytes
    }

    private fun own(r: Req, id: String) = devices()[id]?.takeIf { it.user === r.me } ?: throw Fail(404, "Устройство не найдено", "not_found")

    private fun approvedActor(r: Req, d: Directory): Device {
        val actor = own(r, r.body.getString("actorDeviceId"))
        if (!active(d, actor.id)) throw Fail(403, "Подтвердите вход на ранее подключённом устройстве", "device_approval_required")
        return actor
    }

    fun route(r: Req): Any? = when {
        r.on("GET", "identity") -> directory(r.me.id) ?: throw Fail(404, "Каталог устройств пуст", "not_found")
        r.on("POST", "identity/device") -> addDevice(r)
        r.on("POST", "identity/root-link") -> {
            val d = directories[r.me.id]?.takeIf { it.root != null } ?: throw Fail(404, "Каталог устройств пуст", "not_found")
            val device = own(r, r.body.getString("deviceId"))
            if (device.id !in d.entries) throw Fail(404, "Устройство не подключено к MLS", "not_found")
            val root = d.root!!
            val proof = r.body.getString("proof")
            MessageCrypto.verifyRootLink(device.public, r.me.id, device.id, root.getString("fingerprint"), 1, root.getString("mlsSigningKey"), proof)
            if (d.links.none { it.getJSONObject("device").getString("id") == device.id }) {
                if (d.links.size >= 100) throw Fail(409, "Слишком много устройств", "too_many_devices")
                d.links += obj("device" to device.json(), "rootFingerprint" to root.getString("fingerprint"), "generation" to 1, "proof" to proof)
                changed(d)
            }
            obj()
        }
        r.on("POST", "identity/approve") -> {
            val d = directories[r.me.id] ?: throw Fail(404, "Каталог устройств пуст", "not_found")
            val actor = approvedActor(r, d)
            val target = own(r, r.body.getString("targetDeviceId"))
            val e = d.entries[target.id]?.takeIf { it.getString("status") == "pending" && it.getLong("requestedAt") >= b.now() - 600 }
                ?: throw Fail(409, "Запрос подключения изменился или истёк", "request_expired")
            val signature = r.body.getString("signature")
            MessageCrypto.verifyMlsDeviceApproval(actor.public, r.me.id, d.root!!.getString("fingerprint"), 1, actor.id, target.id,
                target.fingerprint, e.getString("mlsSigningKey"), e.getString("nonce"), signature)
            e.put("status", "approved").put("parentDeviceId", actor.id).put("certificate", signature)
            changed(d)
            entry(d, target.id)
        }
        r.on("POST", "identity/revoke") -> {
            val d = directories[r.me.id] ?: throw Fail(404, "Каталог устройств пуст", "not_found")
            val actor = approvedActor(r, d)
            val target = own(r, r.body.getString("targetDeviceId"))
            val e = d.entries[target.id]?.takeIf { it.getString("status") != "revoked" } ?: throw Fail(409, "Устройство уже отключено", "already_revoked")
            val signature = r.body.getString("signature")
            MessageCrypto.verifyMlsDeviceRevocation(actor.public, r.me.id, d.root!!.getString("fingerprint"), 1, actor.id, target.id,
                target.fingerprint, e.getString("mlsSigningKey"), signature)
            e.put("status", "revoked").put("revokedBy", actor.id).put("revocationProof", signature)
            changed(d)
            entry(d, target.id)
        }
        r.on("POST", "mls/packages") -> upload(r)
        r.on("GET", "mls/packages") -> {
            val device = own(r, r.q("deviceId").orEmpty())
            unused().filter { it.getString("deviceId") == device.id }.take(20)
        }
        r.on("GET", "chats/*/mls/packages") -> {
            val c = b.messaging.chat(r, r.a(0))
            val requester = r.q("deviceId")
            activeDevices(c).filter { it != requester }.mapNotNull { id -> unused().firstOrNull { it.getString("deviceId") == id } }
        }
        r.on("GET", "chats/*/mls/state") -> {
            val c = b.messaging.chat(r, r.a(0))
            obj("devices" to activeDevices(c).map { obj("id" to it) },
                "group" to c.group?.let { obj("groupId" to it.id, "epoch" to it.epoch, "members" to it.members) })
        }
        r.on("GET", "chats/*/mls/welcome") -> {
            val c = b.messaging.chat(r, r.a(0))
            val device = r.q("deviceId").orEmpty()
            c.events.values.lastOrNull { event ->
                val h = event.getJSONObject("header")
                h.getString("kind") == "commit" && !event.isNull("welcome") && device in h.getJSONArray("members").strings() &&
                    h.getJSONArray("packageIds").strings().any { packages[it]?.getString("deviceId") == device }
            } ?: throw Fail(409, "Ожидается приглашение в защищённый чат", "mls_welcome_missing")
        }
        r.on("POST", "chats/*/mls/events") -> relay(r)
        r.on("GET", "chats/*/mls/events") -> {
            val c = b.messaging.chat(r, r.a(0))
            own(r, r.q("deviceId").orEmpty())
            val after = r.long("after")
            val limit = r.long("limit", 25).coerceIn(1, 100).toInt()
            val found = c.events.values.filter { it.getLong("seq") > after }.take(limit + 1)
            val page = found.take(limit)
            obj("items" to page, "nextCursor" to (page.lastOrNull()?.getLong("seq") ?: after), "hasMore" to (found.size > limit))
        }
        else -> null
    }

    private fun unused() = packages.values.filter { it.getString("id") !in used && it.getLong("expiresAt") > b.now() }

    private fun addDevice(r: Req): JSONObject {
        val user = r.me.id
        val device = own(r, r.body.getString("deviceId"))
        val key = r.body.getString("mlsSigningKey")
        val binding = r.body.getString("bindingProof")
        val possession = r.body.getString("possessionProof")
        MessageCrypto.verifyMlsKey(device.public, user, device.id, key, binding)
        Ed25519Verify(raw(key, 32)).verify(raw(possession, 64), MessageCrypto.mlsPossessionPayload(user, device.id, device.fingerprint, key))
        val d = directories.getOrPut(user) { Directory(r.me) }
        if (d.entries.any { (id, e) -> id != device.id && e.getString("mlsSigningKey") == key }) throw Fail(409, "Ключ MLS уже используется", "key_in_use")
        val old = d.entries[device.id]
        val fresh = obj("mlsSigningKey" to key, "bindingProof" to binding, "possessionProof" to possession, "nonce" to b.secret(),
            "requestedAt" to b.now(), "parentDeviceId" to null, "certificate" to null, "revokedBy" to null, "revocationProof" to null)
        when {
            d.root == null -> {
                val proof = r.body.getString("rootProof")
                MessageCrypto.verifyAccountRoot(device.public, user, device.id, key, proof)
                d.root = obj("userId" to user, "deviceId" to device.id, "fingerprint" to device.fingerprint, "encryptionKey" to device.public.encryptionKey,
                    "signingKey" to device.public.signingKey, "mlsSigningKey" to key, "generation" to 1, "proof" to proof)
                d.entries[device.id] = fresh.put("status", "approved").put("parentDeviceId", device.id).put("certificate", proof)
            }
            old == null || old.getString("status") == "pending" -> {
                if (old == null && d.entries.size >= 100) throw Fail(409, "Слишком много устройств", "too_many_devices")
                d.entries[device.id] = fresh.put("status", "pending")
            }
            old.getString("status") == "approved" && old.getString("mlsSigningKey") == key -> return entry(d, device.id)
            else -> throw Fail(409, "Ключ MLS этого устройства уже закреплён", "key_conflict")
        }
        changed(d)
        return entry(d, device.id)
    }

    private fun upload(r: Req): JSONObject {
        val device = own(r, r.body.getString("deviceId"))
        val id = b.requireId(r.body.getString("id"))
        val body = r.body.getString("body")
        packages[id]?.let {
            if (it.getString("deviceId") != device.id || it.getString("body") != body) throw Fail(409, "Пакет ключей уже загружен", "package_conflict")
            return obj()
        }
        if (!active(directories[r.me.id] ?: Directory(r.me), device.id)) throw Fail(403, "Подтвердите вход на ранее подключённом устройстве", "device_approval_required")
        if (unused().count { it.getString("deviceId") == device.id } >= 20) throw Fail(409, "Слишком много пакетов ключей", "too_many_packages")
        val expiresAt = r.body.getLong("expiresAt")
        if (expiresAt <= b.now()) throw Fail(400, "Пакет ключей истёк", "package_expired")
        val digest = MessageCrypto.mlsWireDigest(body)
        val signature = r.body.getString("signature")
        MessageCrypto.verifyMlsPackage(device.public, r.me.id, device.id, id, expiresAt, digest, signature)
        packages[id] = obj("id" to id, "userId" to r.me.id, "deviceId" to device.id, "body" to body, "digest" to digest, "expiresAt" to expiresAt, "signature" to signature)
        return obj()
    }

    private fun relay(r: Req): JSONObject {
        val c = b.messaging.chat(r, r.a(0))
        val h = r.body.getJSONObject("header")
        c.events[h.getString("messageId")]?.let { return it }
        val header = MlsRelayHeader(h.getString("chatId"), h.getString("groupId"), h.getString("messageId"), h.getString("userId"), h.getString("deviceId"),
            h.getString("kind"), h.getLong("epoch"), h.getJSONArray("members").strings(), h.getJSONArray("packageIds").strings(), h.getString("bodyHash"), h.getString("welcomeHash"))
        if (header.chatId != c.id || header.userId != r.me.id) throw Fail(400, "Событие не относится к этому чату", "invalid_event")
        if (header.deviceId !in activeDevices(r.me.id)) throw Fail(403, "Подтвердите вход на ранее подключённом устройстве", "device_approval_required")
        val body = r.body.getString("body")
        val welcome = r.body.nullable("welcome")
        if (header.bodyHash != MessageCrypto.mlsWireDigest(body) || header.welcomeHash != MessageCrypto.mlsWireDigest(welcome ?: "")) {
            throw Fail(400, "Событие не прошло проверку", "invalid_event")
        }
        MessageCrypto.verifyMlsRelay(devices().getValue(header.deviceId).public, header, r.body.getString("signature"))
        val active = activeDevices(c)
        val group = c.group
        val epoch: Long
        if (header.kind == "commit") {
            if (group != null && (header.groupId != group.id || header.epoch != group.epoch)) throw Fail(409, "Версия ключей чата изменилась", "mls_epoch_changed")
            if (header.members != active) throw Fail(409, "Состав устройств чата изменился", "membership_changed")
            val added = header.members - (group?.members ?: listOf(header.deviceId)).toSet()
            if (header.packageIds.any { id -> id in used || unused().none { it.getString("id") == id && it.getString("deviceId") in added } }) {
                throw Fail(409, "Пакет ключей уже использован", "key_package_used")
            }
            used += header.packageIds
            epoch = header.epoch + 1
            c.group = group?.also { it.epoch = epoch; it.members = header.members } ?: Group(header.groupId, epoch, header.members)
        } else {
            if (group == null || header.groupId != group.id || header.epoch != group.epoch) throw Fail(409, "Версия ключей чата изменилась", "mls_epoch_changed")
            if (header.members != group.members || header.members != active) throw Fail(409, "Состав устройств чата изменился", "membership_changed")
            if (welcome != null || header.packageIds.isNotEmpty()) throw Fail(400, "Событие не прошло проверку", "invalid_event")
            epoch = header.epoch
        }
        val entry = b.messaging.append(c, r.me.id, header.kind == "application")
        return obj("seq" to entry.seq, "createdAt" to entry.createdAt, "epoch" to epoch, "header" to h, "body" to body,
            "welcome" to welcome, "signature" to r.body.getString("signature")).also { c.events[header.messageId] = it }
    }
}
