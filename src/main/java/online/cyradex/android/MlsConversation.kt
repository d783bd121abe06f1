/*
 * Keeps this device's end-to-end group for one two-person chat in step with a server relay, and
 * sends and receives messages through it. Outgoing text first goes into a sealed outbox record
 * beside a pending chat message. sync and flush then run synchronize, which checks the verified
 * device directory against the server state. It creates, joins or rekeys the group through
 * profile.engine, then pulls relayed events in order until the local epoch matches the server's.
 * All engine steps and database writes share the per-owner Mutex, and a sealed ledger record
 * (group id, epoch, cursor, pending commit, acceptedSeq, counters) carries the state between steps
 * and across restarts, while wire, verify and same build and check the signed relay headers.
 */
package online.cyradex.android

import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.MlsRelayHeader
import online.cyradex.crypto.PrivateIdentity
import online.cyradex.crypto.PublicIdentity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bound to one chat, one peer user and this device's profile. The changed callback runs after
 * writes that can alter the visible chat, and it is always called outside the gate.
 */
class MlsConversation(
    private val profile: MlsDeviceProfile,
    private val database: MessageDatabase,
    val chat: String,
    private val peer: String,
    private val secrets: PrivateIdentity,
    private val changed: () -> Unit = {},
) {
    companion object {
        /**
         * computeIfAbsent on a ConcurrentHashMap creates at most one Mutex per owner, even when
         * two conversations ask for it at the same time.
         */
        private val gates = ConcurrentHashMap<String, Mutex>()

        // One lock per account, shared by all of its conversations.
        fun ownerGate(owner: String): Mutex =
            gates.computeIfAbsent(owner) { Mutex() }
    }

    // bindings holds the verified bindings of both users, concatenated in user order. devices maps
    // a device id to its device object and holds only devices that appear in a binding.
    private data class Directory(
        val bindings: JSONArray,
        val devices: Map<String, JSONObject>,
    )

    private val owner = profile.owner
    private val gate = ownerGate(owner)
    // Record names include the device and the chat, so each device and chat under the same owner
    // has its own ledger, outbox and sent proofs.
    private val prefix = "mls/${profile.device}/$chat/"
    private val ledgerName = prefix + "ledger"
    private val queueName = prefix + "outbox"

    init {
        // chat and peer must be canonical UUID strings, because parsing and printing must give
        // back the same text: an uppercase form fails, since toString prints lowercase. peer must
        // differ from the owner, and secrets must produce the profile's fingerprint. A malformed
        // UUID or a false condition throws IllegalArgumentException.
        require(
            UUID.fromString(chat).toString() == chat &&
                UUID.fromString(peer).toString() == peer &&
                peer != owner &&
                MessageCrypto.fingerprint(MessageCrypto.publicIdentity(secrets)) == profile.fingerprint,
        )
    }

    // Throws JSONException if any element is not an object.
    private fun objects(value: JSONArray) =
        (0 until value.length()).map { value.getJSONObject(it) }

    private fun strings(value: JSONArray) =
        (0 until value.length()).map(value::getString)

    // Deep copy through serialize and parse, so put calls on the result leave a ledger that was
    // already read unchanged.
    private fun copy(value: JSONObject) = JSONObject(value.toString())

    // Returns null when the key is missing or holds JSON null, and the string value otherwise, so
    // callers treat an absent welcome and a null welcome alike.
    private fun optional(value: JSONObject, key: String) =
        if (value.isNull(key)) null else value.optString(key).takeIf { value.has(key) }

    // Returns null when this chat has no group state on this device yet.
    private fun ledger() =
        database.sealedRecord(owner, ledgerName)?.let(::JSONObject)

    // The highest relay seq applied so far, or 0 before a ledger exists.
    fun cursor() = ledger()?.optLong("cursor") ?: 0L

    // Each outbox item holds id, text, createdAt and request. request stays JSON null until a
    // signed envelope has been prepared for the item. A missing record reads as an empty outbox.
    private fun queue() =
        objects(JSONArray(database.sealedRecord(owner, queueName) ?: "[]"))

    // The result is sorted so it can be compared directly with the sorted member lists from the
    // server and the engine.
    private fun active(directory: Directory) =
        objects(directory.bindings)
            .filter { it.getBoolean("active") }
            .map { it.getJSONObject("subject").getString("deviceId") }
            .sorted()

    private fun toPublicIdentity(device: JSONObject) = PublicIdentity(
        device.getString("encryptionKey"),
        device.getString("signingKey"),
    )

    // Returns Nothing, so it can stand on the right of ?: and end a branch.
    private fun invalid(message: String): Nothing =
        throw GeneralSecurityException(message)

    // Puts only the records that are passed in, so an omitted ledger or outbox stays as stored.
    // The ledger comes first in iteration order.
    private fun records(
        ledger: JSONObject? = null,
        queue: List<JSONObject>? = null,
    ) = linkedMapOf<String, String>().apply {
        if (ledger != null) put(ledgerName, ledger.toString())
        if (queue != null) put(queueName, JSONArray(queue).toString())
    }

    // The ledger after an epoch change. It clears pending and acceptedSeq, resets sentSinceUpdate
    // and restamps keyUpdatedAt. synchronize uses the last two to decide when to rekey.
    private fun fresh(group: String, epoch: Long, cursor: Long) = JSONObject()
        .put("groupId", group)
        .put("epoch", epoch)
        .put("cursor", cursor)
        .put("initial", false)
        .put("pending", JSONObject.NULL)
        .put("acceptedSeq", JSONObject.NULL)
        .put("keyUpdatedAt", System.currentTimeMillis())
        .put("sentSinceUpdate", 0)

    // Common shape of engine requests. Callers add messageId, message, text or epoch as the
    // operation needs.
    private fun request(operation: String, group: String, bindings: JSONArray) =
        JSONObject()
            .put("op", operation)
            .put("groupId", group)
            .put("bindings", bindings)

    // Moves an existing pending message of this user into the MLS outbox. The stored message must
    // still be mine, pending and have the same text. If the id is already queued, nothing is
    // written, but changed still runs.
    suspend fun importLegacy(id: String, text: String) {
        gate.withLock {
            profile.assertCurrent()
            val message = database.message(owner, chat, id)
                ?: invalid("Нет старого сообщения")
            if (
                !message.mine ||
                !message.pending ||
                message.text != text
            ) {
                invalid("Старая очередь изменилась")
            }
            val current = queue()
            if (current.none { it.getString("id") == id }) {
                // The same 50-item outbox cap that enqueue applies.
                if (current.size >= 50) throw ApiFailure(
                    409,
                    "Дождитесь отправки предыдущих сообщений",
                )
                val item = JSONObject()
                    .put("id", id)
                    .put("text", text)
                    .put("createdAt", message.createdAt)
                    .put("request", JSONObject.NULL)
                // The outbox record and the message's transport metadata, transport 2 plus this
                // device id, are handed to commitMls in one call.
                database.commitMls(
                    owner,
                    MlsDatabaseChanges(
                        records(queue = current + item),
                        listOf(
                            MlsMessageChange(
                                chat,
                                message,
                                JSONObject()
                                    .put("transport", 2)
                                    .put("deviceId", profile.device)
                                    .toString(),
                            ),
                        ),
                    ),
                )
            }
        }
        changed()
    }

    // Validation runs before taking the lock. The trimmed body must be 1 to 16,384 UTF-8 bytes:
    // for example, 5,462 three-byte characters make 16,386 bytes and are refused. The id must be a
    // canonical UUID.
    suspend fun enqueue(text: String, id: String = UUID.randomUUID().toString()): String {
        profile.requireApproved()
        val body = text.trim()
        require(UUID.fromString(id).toString() == id)
        if (body.isEmpty() || body.toByteArray().size > 16_384) {
            throw ApiFailure(400, "Сократите сообщение")
        }
        gate.withLock {
            profile.assertCurrent()
            // A repeated call with the same id and body writes nothing and returns the same id, so
            // retries do not duplicate the message.
            if (database.hasMessage(owner, chat, id, body)) return@withLock
            val current = queue()
            // Two limits apply: 50 queued items in this chat, and 100 pending messages across the
            // whole owner.
            if (current.size >= 50 || database.pendingCount(owner) >= 100) {
                throw ApiFailure(409, "Дождитесь отправки предыдущих сообщений")
            }
            val now = System.currentTimeMillis()
            val item = JSONObject()
                .put("id", id)
                .put("text", body)
                .put("createdAt", now)
                .put("request", JSONObject.NULL)
            database.commitMls(
                owner,
                MlsDatabaseChanges(
                    records(queue = current + item),
                    listOf(
                        MlsMessageChange(
                            chat,
                            ChatMessage(id, null, body, now, true, true),
                            JSONObject()
                                .put("transport", 2)
                                .put("deviceId", profile.device)
                                .toString(),
                        ),
                    ),
                ),
            )
        }
        changed()
        return id
    }

    // Fetches the chat's identity list. It requires exactly two entries whose user ids are exactly
    // owner and peer, so a duplicated owner entry also fails the set check. A missing root means
    // the peer is not ready, which raises MlsWaiting instead of an error.
    private suspend fun directory(): Directory {
        val users = objects(JSONArray(profile.call("chats/$chat/identity")))
        if (users.size != 2 || users.map { it.getString("userId") }.toSet() != setOf(owner, peer)) {
            invalid("Участники чата не прошли проверку")
        }
        if (users.any { it.isNull("root") }) {
            throw MlsWaiting("Собеседник ещё подключает защищённую переписку")
        }
        val verified = profile.verifyDirectories(users)
        val bindings = JSONArray()
        val devices = linkedMapOf<String, JSONObject>()
        // Each user is paired with the verified directory at the same index.
        users.forEachIndexed { index, user ->
            val directory = verified[index]
            val bound = objects(directory.bindings)
                .map { it.getJSONObject("subject").getString("deviceId") }
                .toSet()
            objects(directory.bindings).forEach(bindings::put)
            // Only devices covered by a verified binding are trusted.
            objects(user.getJSONArray("devices")).forEach { value ->
                value.getJSONObject("device").takeIf { it.getString("id") in bound }?.let {
                    devices[it.getString("id")] = it
                }
            }
        }
        return Directory(bindings, devices)
    }

    // Rejects duplicate members or members without a trusted device, then returns a copy of every
    // binding with active set by membership. For example, members [A] over bindings A and B marks
    // A active and B inactive. directory.bindings itself is not modified.
    private fun roster(directory: Directory, members: List<String>): JSONArray {
        if (
            members.distinct().size != members.size ||
            !members.all(directory.devices::containsKey)
        ) {
            invalid("Состав группы не прошёл проверку")
        }
        return JSONArray(
            objects(directory.bindings).map { binding ->
                copy(binding).put(
                    "active",
                    binding.getJSONObject("subject")
                        .getString("deviceId") in members,
                )
            },
        )
    }

    // getString and getLong throw JSONException when a header field is missing, so a malformed
    // header never yields a partial value.
    private fun header(value: JSONObject) = MlsRelayHeader(
        value.getString("chatId"),
        value.getString("groupId"),
        value.getString("messageId"),
        value.getString("userId"),
        value.getString("deviceId"),
        value.getString("kind"),
        value.getLong("epoch"),
        strings(value.getJSONArray("members")),
        strings(value.getJSONArray("packageIds")),
        value.getString("bodyHash"),
        value.getString("welcomeHash"),
    )

    // The order of checks is: the sender is a trusted device, the seq is at least 1, createdAt is
    // in range, chat and group match, and the user matches the sender device's owner. Then the
    // body digest, the required or present welcome and the application-kind limits are checked,
    // and finally the signature against the sender's keys. The epoch is not checked here; each
    // caller compares it itself.
    private fun verify(
        event: JSONObject,
        directory: Directory,
        group: String,
        needWelcome: Boolean = false,
    ) {
        val value = header(event.getJSONObject("header"))
        val sender = directory.devices[value.deviceId]
            ?: invalid("Неизвестное устройство отправителя")
        if (
            event.getLong("seq") < 1 ||
            event.getLong("createdAt") !in 0..<9_007_199_254_741 ||
            value.chatId != chat ||
            value.groupId != group ||
            value.userId != sender.getString("userId")
        ) {
            invalid("Событие чата не прошло проверку")
        }
        val body = event.getString("body")
        if (value.bodyHash != MessageCrypto.mlsWireDigest(body)) {
            invalid("Событие чата не прошло проверку")
        }
        val welcome = optional(event, "welcome")
        if (needWelcome && (welcome == null || welcome.isEmpty())) {
            invalid("Нет приветствия группы")
        }
        // Only compared when a welcome is present. An absent welcome passes this check and is
        // caught above only when needWelcome is set.
        if (
            welcome?.let { value.welcomeHash != MessageCrypto.mlsWireDigest(it) } == true
        ) {
            invalid("Приветствие группы изменилось")
        }
        // An application event carries no welcome and no packages, and its welcomeHash must be the
        // digest of an empty string, which is what wire writes for a null welcome.
        if (value.kind == "application" &&
            (welcome != null || value.packageIds.isNotEmpty() ||
                value.welcomeHash != MessageCrypto.mlsWireDigest(""))
        ) {
            invalid("Некорректное сообщение MLS")
        }
        MessageCrypto.verifyMlsRelay(
            toPublicIdentity(sender),
            value,
            event.getString("signature"),
        )
    }

    // Header, body and signature must all be equal. An event without a welcome matches whatever
    // welcome the wire holds, while an event that has a welcome must hold the same one.
    private fun same(event: JSONObject, wire: JSONObject): Boolean {
        val left = header(event.getJSONObject("header"))
        val right = header(wire.getJSONObject("header"))
        return left == right &&
            event.getString("body") == wire.getString("body") &&
            event.getString("signature") == wire.getString("signature") &&
            (optional(event, "welcome") == null ||
                optional(event, "welcome") == optional(wire, "welcome"))
    }

    // Builds and signs an outgoing relay envelope. members and packages are sorted so the signed
    // header does not depend on input order. A null welcome is hashed as an empty string and
    // stored as JSON null.
    private fun wire(
        group: String,
        id: String,
        kind: String,
        epoch: Long,
        members: List<String>,
        packages: List<String>,
        body: String,
        welcome: String?,
    ): JSONObject {
        val value = MlsRelayHeader(
            chat,
            group,
            id,
            owner,
            profile.device,
            kind,
            epoch,
            members.sorted(),
            packages.sorted(),
            MessageCrypto.mlsWireDigest(body),
            MessageCrypto.mlsWireDigest(welcome.orEmpty()),
        )
        return JSONObject()
            .put(
                "header",
                JSONObject()
                    .put("chatId", value.chatId)
                    .put("groupId", value.groupId)
                    .put("messageId", value.messageId)
                    .put("userId", value.userId)
                    .put("deviceId", value.deviceId)
                    .put("kind", value.kind)
                    .put("epoch", value.epoch)
                    .put("members", JSONArray(value.members))
                    .put("packageIds", JSONArray(value.packageIds))
                    .put("bodyHash", value.bodyHash)
                    .put("welcomeHash", value.welcomeHash),
            )
            .put("body", body)
            .put("welcome", welcome ?: JSONObject.NULL)
            .put("signature", MessageCrypto.mlsRelayProof(secrets, value))
    }

    // Prepares a commit but does not send it: the signed envelope is saved as ledger pending, and
    // submit posts it on a later synchronize pass. present is the engine's member list, or just
    // this device for a new group. Example: desired [A,B] with present [A] adds B with no
    // removals; present [A,B,C] with desired [A,B] removes C's leafIndex.
    private suspend fun prepareCommit(
        ledger: JSONObject,
        directory: Directory,
        info: JSONObject? = null,
    ) {
        val desired = active(directory)
        val present = info?.getJSONArray("members")?.let { members ->
            objects(members).map { it.getJSONObject("subject").getString("deviceId") }
        } ?: listOf(profile.device)
        val added = desired.filterNot(present::contains)
        // Key packages are fetched only when some device must be added.
        val packages = if (added.isEmpty()) {
            emptyList()
        } else {
            objects(
                JSONArray(
                    profile.call(
                        "chats/$chat/mls/packages?deviceId=${profile.device}",
                    ),
                ),
            )
        }
        val selected = added.map { deviceId ->
            val value = packages.firstOrNull {
                it.getString("deviceId") == deviceId
            } ?: throw MlsWaiting("Устройство собеседника готовит ключи")
            val device = directory.devices.getValue(deviceId)
            val digest = MessageCrypto.mlsWireDigest(value.getString("body"))
            if (
                value.getString("userId") != device.getString("userId") ||
                value.getString("digest") != digest
            ) {
                invalid("Пакет устройства не прошёл проверку")
            }
            MessageCrypto.verifyMlsPackage(
                toPublicIdentity(device),
                device.getString("userId"),
                deviceId,
                value.getString("id"),
                value.getLong("expiresAt"),
                digest,
                value.getString("signature"),
            )
            value
        }
        val remove = info?.getJSONArray("members")
            ?.let(::objects)
            ?.filter {
                it.getJSONObject("subject").getString("deviceId") !in desired
            }
            ?.map { it.getInt("leafIndex") }
            .orEmpty()
        val id = UUID.randomUUID().toString()
        val group = ledger.getString("groupId")
        // An initial ledger comes from create, where the group holds only this device, so its
        // first commit is add; every later commit is rekey.
        val op = if (ledger.optBoolean("initial")) "add" else "rekey"
        val operation = request(op, group, directory.bindings)
            .put("messageId", id)
            .put("keyPackages", JSONArray(selected.map { it.getString("body") }))
            .put("remove", JSONArray(remove))
        // The gate is passed in with the request, and the lambda turns the engine result into the
        // records to save. The ledger keeps the old epoch and cursor until the commit is merged.
        profile.engine.runWithChanges(operation, gate) { result ->
            val epoch = result.getLong("epoch")
            val ids = selected.map { it.getString("id") }
            MlsDatabaseChanges(
                records(
                    ledger = copy(ledger)
                        .put(
                            "pending",
                            wire(
                                group,
                                id,
                                "commit",
                                epoch,
                                desired,
                                ids,
                                result.getString("commit"),
                                optional(result, "welcome"),
                            ),
                        )
                        .put("acceptedSeq", JSONObject.NULL),
                ),
            )
        }
    }

    // Posts the pending commit and checks the relay's echo. The echo must be identical to the
    // pending envelope and carry an epoch one above the header epoch. Returns true on success.
    // Returns false after the engine discards the commit on the three recoverable codes; any other
    // failure propagates and leaves pending in place.
    private suspend fun submit(ledger: JSONObject, directory: Directory): Boolean {
        val pending = ledger.getJSONObject("pending")
        val group = ledger.getString("groupId")
        try {
            val event = JSONObject(
                profile.call("chats/$chat/mls/events", pending),
            )
            verify(event, directory, group, optional(pending, "welcome") != null)
            if (
                !same(event, pending) ||
                event.getLong("epoch") != pending.getJSONObject("header").getLong("epoch") + 1
            ) {
                invalid("Подтверждение ключей изменилось")
            }
            // For an initial group, the commit is merged right away and the cursor starts at the
            // commit's seq, so pull never sees it again.
            if (ledger.optBoolean("initial")) {
                val members = pending
                    .getJSONObject("header")
                    .getJSONArray("members")
                val operation = request(
                    "merge_pending",
                    group,
                    roster(directory, strings(members)),
                )
                profile.engine.runWithChanges(operation, gate) { result ->
                    if (result.getLong("epoch") != event.getLong("epoch")) {
                        invalid("Версия ключей не совпала")
                    }
                    MlsDatabaseChanges(
                        records(
                            ledger = fresh(
                                group,
                                result.getLong("epoch"),
                                event.getLong("seq"),
                            ),
                        ),
                    )
                }
            } else {
                // Otherwise only acceptedSeq is recorded. pull merges the commit when the event
                // arrives, and it refuses to do so unless acceptedSeq equals that event's seq.
                gate.withLock {
                    database.saveSealedRecords(
                        owner,
                        records(ledger = copy(ledger).put("acceptedSeq", event.getLong("seq"))),
                    )
                }
            }
            return true
        } catch (failure: ApiFailure) {
            if (failure.code !in setOf(
                    "mls_epoch_changed",
                    "membership_changed",
                    "key_package_used",
                )
            ) throw failure
            // An initial ledger is removed entirely, so the next pass rereads server state and
            // either joins or creates again. A normal ledger only drops its pending commit.
            val operation = request("discard_pending", group, directory.bindings)
            profile.engine.runWithChanges(operation, gate) {
                if (ledger.optBoolean("initial")) {
                    MlsDatabaseChanges(removeRecords = setOf(ledgerName))
                } else {
                    MlsDatabaseChanges(
                        records(
                            ledger = copy(ledger)
                                .put("pending", JSONObject.NULL)
                                .put("acceptedSeq", JSONObject.NULL),
                        ),
                    )
                }
            }
            return false
        }
    }

    // Pages through events after the cursor, 25 at a time. Each event is either a commit, one of
    // this device's own application messages, or another device's application message. Each branch
    // writes the ledger, and the loop stops when the server reports no more events. Returns the
    // final ledger and the directory, which may have been reloaded.
    private suspend fun pull(initial: Directory): Pair<JSONObject, Directory> {
        var stored = ledger() ?: invalid("Нет локального состояния группы")
        var directory = initial
        while (true) {
            val response = JSONObject(
                profile.call(
                    "chats/$chat/mls/events?deviceId=${profile.device}" +
                        "&after=${stored.getLong("cursor")}&limit=25",
                ),
            )
            val items = objects(response.getJSONArray("items"))
            items.forEach { event ->
                if (event.getLong("seq") <= stored.getLong("cursor")) {
                    invalid("Порядок сообщений нарушен")
                }
                val value = header(event.getJSONObject("header"))
                // Reload the directory when the sender or a member is not known yet.
                if (
                    value.deviceId !in directory.devices ||
                    value.members.any { it !in directory.devices }
                ) {
                    directory = directory()
                }
                val group = stored.getString("groupId")
                verify(event, directory, group)
                if (value.kind == "commit") {
                    // A commit from this device must equal the saved pending envelope and the seq
                    // recorded by submit. Only then is the local pending commit merged; other
                    // commits are processed.
                    val own = value.deviceId == profile.device
                    val pending = stored.optJSONObject("pending")
                    if (
                        own &&
                        (pending == null ||
                            !same(event, pending) ||
                            stored.optLong("acceptedSeq", -1) != event.getLong("seq"))
                    ) {
                        invalid("Нет локального подтверждения коммита")
                    }
                    val operation = request(
                        if (own) "merge_pending" else "process",
                        group,
                        roster(directory, value.members),
                    )
                        .put("messageId", value.messageId)
                        .put("message", event.getString("body"))
                        .put("epoch", value.epoch)
                    profile.engine.runWithChanges(operation, gate) { result ->
                        if (result.getLong("epoch") != value.epoch + 1 ||
                            (!own && result.getString("kind") != "commit")
                        ) {
                            invalid("Версия ключей не совпала")
                        }
                        MlsDatabaseChanges(
                            records(
                                ledger = fresh(
                                    group,
                                    result.getLong("epoch"),
                                    event.getLong("seq"),
                                ).put("refillNeeded", stored.optBoolean("refillNeeded")),
                            ),
                        )
                    }
                } else if (value.deviceId == profile.device) {
                    gate.withLock {
                        val local = database.message(owner, chat, value.messageId)
                            ?: invalid("Нет локального сообщения")
                        // The proof was saved by flushQueue when the message was signed. Matching
                        // its hash and signature ties the relayed copy to what this device
                        // actually sent.
                        val proof = database.sealedRecord(owner, prefix + "sent/${value.messageId}")
                            ?.let(::JSONObject)
                            ?: invalid("Нет подписи отправленного сообщения")
                        if (
                            proof.getString("hash") != value.bodyHash ||
                            proof.getString("signature") != event.getString("signature")
                        ) {
                            invalid("Локальное сообщение изменилось")
                        }
                        database.commitMls(
                            owner,
                            MlsDatabaseChanges(
                                records(
                                    ledger = copy(stored)
                                        .put("cursor", event.getLong("seq"))
                                        .put(
                                            "sentSinceUpdate",
                                            stored.optInt("sentSinceUpdate") +
                                                if (local.pending) 1 else 0,
                                        ),
                                    queue = queue().filterNot {
                                        it.getString("id") == value.messageId
                                    },
                                ),
                                listOf(
                                    MlsMessageChange(
                                        chat,
                                        local.copy(
                                            seq = event.getLong("seq"),
                                            createdAt = event.getLong("createdAt") * 1000,
                                            pending = false,
                                        ),
                                    ),
                                ),
                                setOf(prefix + "sent/${value.messageId}"),
                            ),
                        )
                    }
                } else {
                    // Messages from other devices are decrypted by the engine against the stored
                    // bindings, not against a roster.
                    val operation = request("process", group, directory.bindings)
                        .put("messageId", value.messageId)
                        .put("message", event.getString("body"))
                        .put("epoch", value.epoch)
                    profile.engine.runWithChanges(operation, gate) { result ->
                        val sender = result.getJSONObject("sender")
                        val text = result.getString("text")
                        // The decrypted result must be an application message of the header's
                        // epoch from the header's device and user. The fingerprint must match the
                        // directory, and the text must be 1 to 16,384 bytes. The message is marked
                        // mine when another device of the same owner sent it.
                        if (
                            result.getString("kind") != "application" ||
                            result.getLong("messageEpoch") != value.epoch ||
                            sender.getString("deviceId") != value.deviceId ||
                            sender.getString("userId") != value.userId ||
                            sender.getString("fingerprint") !=
                            directory.devices
                                .getValue(value.deviceId)
                                .getString("fingerprint") ||
                            text.isEmpty() ||
                            text.toByteArray().size > 16_384
                        ) {
                            invalid("Сообщение не прошло проверку")
                        }
                        MlsDatabaseChanges(
                            records(
                                ledger = copy(stored).put("cursor", event.getLong("seq")),
                            ),
                            listOf(
                                MlsMessageChange(
                                    chat,
                                    ChatMessage(
                                        value.messageId,
                                        event.getLong("seq"),
                                        text,
                                        event.getLong("createdAt") * 1000,
                                        value.userId == owner,
                                        false,
                                    ),
                                ),
                            ),
                        )
                    }
                }
                // Rereads the ledger each branch wrote, so the next event is checked against the
                // new cursor.
                stored = ledger() ?: invalid("Нет состояния группы")
                changed()
            }
            // nextCursor must equal the last applied seq: a page ending at 11 with nextCursor 12
            // fails. hasMore with an empty page is also rejected, since it would loop without
            // progress.
            if (
                response.getLong("nextCursor") != stored.getLong("cursor") ||
                response.getBoolean("hasMore") && items.isEmpty()
            ) {
                invalid("Курсор сообщений нарушен")
            }
            if (!response.getBoolean("hasMore")) return stored to directory
        }
    }

    // Makes up to four passes and returns only when devices, group, epoch and members all agree
    // and no rekey is due. A pass that changes state restarts so the next pass checks the result.
    // The directory is cached between passes and dropped whenever it may be stale. After four
    // passes without agreement, MlsWaiting is thrown; queued messages stay in the outbox.
    private suspend fun synchronize(): Pair<JSONObject, Directory> {
        profile.requireApproved()
        var cache: Directory? = null
        // A few attempts while the device set and the group state settle.
        repeat(4) {
            val directory = cache ?: directory().also { cache = it }
            val state = JSONObject(
                profile.call("chats/$chat/mls/state?deviceId=${profile.device}"),
            )
            val serverDevices = objects(state.getJSONArray("devices"))
                .map { it.getString("id") }
                .sorted()
            // The server's device list differs from the active bindings, so the directory is
            // fetched again on the next pass.
            if (serverDevices != active(directory)) {
                cache = null
                return@repeat
            }
            var ledger = ledger()
            if (ledger?.optJSONObject("pending") != null) {
                val initial = ledger.optBoolean("initial")
                if (!submit(ledger, directory)) {
                    cache = null
                    return@repeat
                }
                // After the first commit of a new group, the pass restarts to reread the ledger
                // and the server state.
                if (initial) return@repeat
                ledger = ledger()
            }
            if (ledger == null) {
                // The server has a group but this device has no state, so it joins through the
                // welcome addressed to this device.
                state.optJSONObject("group")?.let { group ->
                    val welcome = JSONObject(
                        profile.call("chats/$chat/mls/welcome?deviceId=${profile.device}"),
                    )
                    val value = header(welcome.getJSONObject("header"))
                    val groupId = group.getString("groupId")
                    verify(welcome, directory, groupId, true)
                    if (profile.device !in value.members) {
                        invalid("Устройство не включено в группу")
                    }
                    val operation = request("join", groupId, roster(directory, value.members))
                        .put("message", welcome.getString("welcome"))
                    profile.engine.runWithChanges(operation, gate) { result ->
                        if (result.getLong("epoch") != welcome.getLong("epoch") ||
                            result.getLong("epoch") != value.epoch + 1
                        ) {
                            invalid("Неверное приветствие группы")
                        }
                        MlsDatabaseChanges(
                            records(
                                ledger = fresh(
                                    groupId,
                                    result.getLong("epoch"),
                                    welcome.getLong("seq"),
                                ).put("refillNeeded", true),
                            ),
                        )
                    }
                    ledger = ledger()
                } ?: run {
                    // Neither side has a group. It is created locally with only this device's
                    // binding at epoch 0, its add commit is prepared, and the pass restarts to
                    // submit it.
                    val groupId = UUID.randomUUID().toString()
                    val created = JSONObject()
                        .put("groupId", groupId)
                        .put("epoch", 0)
                        .put("cursor", 0)
                        .put("initial", true)
                    val operation = request(
                        "create",
                        groupId,
                        JSONArray(
                            objects(directory.bindings).filter {
                                it.getJSONObject("subject")
                                    .getString("deviceId") == profile.device
                            },
                        ),
                    )
                    profile.engine.runWithChanges(operation, gate) {
                        MlsDatabaseChanges(records(ledger = created))
                    }
                    prepareCommit(created, directory)
                    return@repeat
                }
            }
            val current = ledger ?: invalid("Нет состояния MLS")
            // An initial ledger without a pending commit gets its add commit prepared again.
            if (current.optBoolean("initial") && current.optJSONObject("pending") == null) {
                prepareCommit(current, directory)
                return@repeat
            }
            val serverGroup = state.optJSONObject("group")
                ?: invalid("Серверная группа недоступна")
            if (current.getString("groupId") != serverGroup.getString("groupId")) {
                invalid("Группа чата изменилась")
            }
            // pull may reload the directory, so the cache takes its result.
            val (after, fresh) = pull(directory)
            cache = fresh
            val info = profile.engine.run(
                request("info", current.getString("groupId"), fresh.bindings),
            )
            // If the engine is behind the server, events are missing and this is an error. If it
            // is ahead, the server has not caught up, so the pass retries.
            if (info.getLong("epoch") < serverGroup.getLong("epoch")) {
                invalid("Не хватает событий группы")
            }
            if (info.getLong("epoch") > serverGroup.getLong("epoch")) {
                return@repeat
            }
            val members = objects(info.getJSONArray("members"))
                .map { it.getJSONObject("subject").getString("deviceId") }
                .sorted()
            if (
                members != strings(serverGroup.getJSONArray("members")).sorted()
            ) invalid("Состав группы не совпал")
            // A rekey is due when members differ from the active devices, when 100 messages have
            // been sent since the last key update, or when the key is older than 86,400,000 ms
            // (one day). A missing keyUpdatedAt counts as fresh.
            if (members == active(fresh) &&
                after.optInt("sentSinceUpdate") < 100 &&
                System.currentTimeMillis() -
                after.optLong("keyUpdatedAt", System.currentTimeMillis()) <= 86_400_000
            ) {
                return after to fresh
            }
            // info lets prepareCommit compute removals by leafIndex, and the next pass submits the
            // commit.
            prepareCommit(after, fresh, info)
        }
        throw MlsWaiting("Состав устройств обновляется; сообщение сохранено")
    }

    // The flag is checked before and the ledger reread after refillPackages, which runs outside
    // the gate. Only the flag changes, on the current ledger.
    private suspend fun refill() {
        if (ledger()?.optBoolean("refillNeeded") != true) return
        profile.refillPackages()
        gate.withLock {
            ledger()?.let {
                database.saveSealedRecords(
                    owner,
                    records(ledger = copy(it).put("refillNeeded", false)),
                )
            }
        }
    }

    suspend fun sync() {
        // refill runs after profile.operation returns, and only when synchronize did not throw.
        profile.operation { synchronize() }
        refill()
    }

    // Sends at most 50 outbox items per call, always the head item first, so messages go out in
    // order. A head item without a request is encrypted and signed first. Its envelope and sent
    // proof are saved before posting, so a retry posts the same envelope.
    private suspend fun flushQueue() {
        var active = synchronize()
        repeat(50) {
            // After 100 sends, synchronize runs again so it can rekey before more messages go out.
            if ((ledger()?.optInt("sentSinceUpdate") ?: 0) >= 100) {
                active = synchronize()
            }
            var item = queue().firstOrNull() ?: return
            if (item.optJSONObject("request") == null) {
                val id = item.getString("id")
                val text = item.getString("text")
                val group = active.first.getString("groupId")
                val directory = active.second
                val operation = request("send", group, directory.bindings)
                    .put("messageId", id)
                    .put("text", text)
                profile.engine.runWithChanges(operation, gate) { result ->
                    val epoch = result.getLong("epoch")
                    val wire = wire(
                        group,
                        id,
                        "application",
                        epoch,
                        active(directory),
                        emptyList(),
                        result.getString("message"),
                        null,
                    )
                    val next = queue().map {
                        if (it.getString("id") == id) {
                            it.put("request", wire)
                        } else it
                    }
                    // Rejects the result if the item left the queue or its text changed while the
                    // engine ran.
                    if (next.none { it.getString("id") == id && it.getString("text") == text }) {
                        invalid("Очередь сообщения изменилась")
                    }
                    // Keep the sent proof so the relayed copy can be matched later.
                    MlsDatabaseChanges(
                        records(queue = next) + mapOf(
                            prefix + "sent/$id" to JSONObject()
                                .put(
                                    "hash",
                                    wire.getJSONObject("header").getString("bodyHash"),
                                )
                                .put("signature", wire.getString("signature"))
                                .toString(),
                        ),
                    )
                }
                item = queue().firstOrNull() ?: invalid("Сообщение исчезло из очереди")
            }
            val id = item.getString("id")
            val value = item.getJSONObject("request")
            try {
                val event = JSONObject(profile.call("chats/$chat/mls/events", value))
                verify(event, active.second, active.first.getString("groupId"))
                if (
                    !same(event, value) ||
                    event.getLong("epoch") != value.getJSONObject("header").getLong("epoch")
                ) {
                    invalid("Подтверждение сообщения изменилось")
                }
                gate.withLock {
                    val local = database.message(owner, chat, id)
                        ?: invalid("Нет локального сообщения")
                    val ledger = ledger() ?: invalid("Нет состояния группы")
                    database.commitMls(
                        owner,
                        MlsDatabaseChanges(
                            records(
                                ledger = copy(ledger)
                                    .put("sentSinceUpdate", ledger.optInt("sentSinceUpdate") + 1),
                                queue = queue().filterNot { it.getString("id") == id },
                            ),
                            listOf(
                                MlsMessageChange(
                                    chat,
                                    local.copy(
                                        seq = event.getLong("seq"),
                                        createdAt = event.getLong("createdAt") * 1000,
                                        pending = false,
                                    ),
                                ),
                            ),
                        ),
                    )
                }
                changed()
            } catch (failure: ApiFailure) {
                // Only an epoch or membership change is recovered here. The request is cleared so
                // the next loop iteration encrypts the item again under the state that synchronize
                // brings.
                if (failure.code !in setOf(
                        "mls_epoch_changed",
                        "membership_changed",
                    )
                ) throw failure
                gate.withLock {
                    database.saveSealedRecords(
                        owner,
                        records(
                            queue = queue().map {
                                if (it.getString("id") == id) {
                                    it.put("request", JSONObject.NULL)
                                } else it
                            },
                        ),
                    )
                }
                active = synchronize()
            }
        }
    }

    suspend fun flush() {
        // As in sync, refill runs only after the queue flush completes without throwing.
        profile.operation { flushQueue() }
        refill()
    }
}
