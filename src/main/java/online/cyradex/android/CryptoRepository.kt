/*
 * Keeps per-owner end-to-end encryption state on the device and drives it against the server Api
 * for two transports: a legacy scheme that encrypts every message separately for each recipient
 * device checked against pinned fingerprints, and an MLS path handed to MlsDeviceProfile and
 * MlsConversation. Identity keys, peer bindings, trust pins and cached device directories persist
 * in LocalVault under "crypto." keys scoped by owner, while messages, cursors and sealed records
 * live in MessageDatabase. The expected order is connect first, which binds chats, registers the
 * device and initializes MLS when enabled, then queue and synchronize per chat. Every MLS call
 * goes through runtime(), which binds one token per owner until invalidateSession. One shared
 * mutex serializes the legacy paths, a per-owner mutex serializes MLS sync, and deleteOwner tears
 * everything down.
 */
package online.cyradex.android

import android.content.Context
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import online.cyradex.crypto.FrameHeader
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.PrivateIdentity
import online.cyradex.crypto.PublicIdentity
import online.cyradex.crypto.SealedMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * The vault and the database are created by this instance and belong to it; databaseName is handed
 * to MessageDatabase, and close() closes that database.
 */
class CryptoRepository(
    context: Context,
    internal val api: Api,
    databaseName: String = "cyradex_messages.db"
) {
    private val vault = LocalVault(context)
    private val database = MessageDatabase(context, vault, databaseName)
    /**
     * One lock for the whole instance, covering connect, trust, device validation, legacy queue
     * and sync, and deletion; the MLS branch of queue runs without it.
     */
    private val mutex = Mutex()
    /**
     * Cache filled only inside the synchronized local(), either from the vault or from a freshly
     * generated identity.
     */
    private val identities: MutableMap<String, Local> = ConcurrentHashMap()
    /**
     * Maps an owner to the token register() last succeeded with; it is cleared when MLS is
     * switched on, when the directory no longer lists this device, and by invalidateSession and
     * deleteOwner.
     */
    private val registrations = ConcurrentHashMap<String, String>()
    /**
     * Holds at most one MlsRuntime per owner; runtime() replaces it when a call arrives with a
     * different token.
     */
    private val runtimes = ConcurrentHashMap<String, MlsRuntime>()
    /**
     * Owners removed by deleteOwner; nothing removes them again, so runtime() refuses them for the
     * life of the instance.
     */
    private val deletedOwners = ConcurrentHashMap.newKeySet<String>()
    /**
     * The token that claimed each owner, set by connect or by the first runtime() call; runtime()
     * rejects any other token until invalidateSession removes the entry.
     */
    private val activeSessions = ConcurrentHashMap<String, String>()
    /**
     * In-memory mirror of the vault's chat-to-peer bindings, filled only by bindPeer and read by
     * legacyFingerprints.
     */
    private val knownPeers = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()
    /**
     * Per-owner mutexes created lazily by synchronizeMls and never removed.
     */
    private val syncLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * An absent flag or any text other than exactly "true" means the owner uses the legacy
     * transport.
     */
    fun isMlsEnabled(owner: String) = vault.readStrict("crypto.mls.enabled.$owner") == "true"

    /**
     * These four accessors return null or false while no runtime exists for the owner, for example
     * before connect or after invalidateSession.
     */
    fun mlsDirectory(owner: String) = runtimes[owner]?.profile?.directory
    fun mlsMigration(owner: String) = runtimes[owner]?.profile?.migrationCandidate?.getJSONObject("root")
    fun mlsApproved(owner: String) = runtimes[owner]?.profile?.approved == true
    fun mlsDeviceId(owner: String) = runtimes[owner]?.profile?.device

    /**
     * Peers are bound before the runtime is built so that legacyFingerprints can find the chats;
     * for a legacy owner nothing happens.
     */
    suspend fun restoreMls(owner: String, token: String, chats: List<RemoteChat>): Unit = withContext(Dispatchers.IO) {
        if(!isMlsEnabled(owner)) return@withContext
        chats.forEach { bindPeer(owner, it.id, it.peerId) }
        runtime(owner, token).profile.restore()
    }

    /**
     * Only in-memory session state is dropped; vault keys, stored messages and deletedOwners stay,
     * so the next call with any token starts a fresh runtime and registration.
     */
    fun invalidateSession(owner: String) {
        activeSessions.remove(owner)
        runtimes.remove(owner)
        registrations.remove(owner)
    }

    /**
     * Given to MlsDeviceProfile as a callback: collects the fingerprints this device pinned for a
     * user in legacy chats, looking only at chats whose peer is that user, or at every chat when
     * the user is the owner.
     */
    private fun legacyFingerprints(owner: String, user: String): Set<String> {
        val result = mutableSetOf<String>()
        val own = local(owner)
        knownPeers[owner].orEmpty().forEach { (chat, peer) ->
            if(user != owner && user != peer) return@forEach
            val pinned = pins(owner, chat)
            pinned.keys().forEach { keyId ->
                val value = pinned.getString(keyId)
                // The colon in the prefix keeps user "u1" from matching a pin such as "u10:AB";
                // for "u1:AB" the result gets "AB".
                if(value.startsWith("$user:"))
                    result.add(value.substring(user.length + 1))
            }
            if(user == owner) {
                // This is the directory cached by devices(), and the own fingerprint is added only
                // if that cached entry still matches the local key.
                val devices = JSONArray(vault.readStrict("crypto.devices.$owner.$chat") ?: "[]")
                for(i in 0 until devices.length()) {
                    val item = devices.getJSONObject(i)
                    if(item.getString("id") == own.id &&
                        item.getString("fingerprint") == MessageCrypto.fingerprint(MessageCrypto.publicIdentity(own.secrets)))
                        result.add(item.getString("fingerprint"))
                }
            }
        }
        return result
    }

    /**
     * Refuses deleted owners, binds the owner to the first token it sees, and hands back or
     * creates the runtime for that token.
     */
    private fun runtime(owner: String, token: String): MlsRuntime {
        if(owner in deletedOwners)
            throw GeneralSecurityException("Аккаунт удалён")
        // putIfAbsent makes the first token win; a second token fails here until invalidateSession
        // or connect changes the entry.
        val active = activeSessions.putIfAbsent(owner, token)
        if(active != null && active != token)
            throw GeneralSecurityException("Вход изменился")
        // compute keeps the check and the replacement atomic per owner; a new runtime starts with
        // no conversations and packagesAt 0, and if local() throws, nothing is stored.
        val runtime = runtimes.compute(owner) { _, current ->
            if(current?.token == token) return@compute current
            val local = local(owner)
            MlsRuntime(
                token,
                MlsDeviceProfile(
                    owner,
                    local.id,
                    local.secrets,
                    database,
                    { path, body -> requestWithToken(path, body, token) },
                    { !deletedOwners.contains(owner) && activeSessions[owner] == token },
                    { peer -> legacyFingerprints(owner, peer) }
                )
            )
        }
        // compute is typed nullable, but the lambda above never returns null.
        return checkNotNull(runtime)
    }

    /**
     * Conversations live inside the runtime, so a new token also starts new MlsConversation
     * objects for each chat.
     */
    private fun conversation(owner: String, chat: String, peer: String, runtime: MlsRuntime) =
        runtime.conversations.computeIfAbsent(chat) {
            MlsConversation(runtime.profile, database, chat, peer, local(owner).secrets)
        }

    // Key packages are refilled at most once a minute unless forced
    private suspend fun ensurePackages(runtime: MlsRuntime, force: Boolean = false) {
        // A new runtime has packagesAt 0, so its first call with an approved profile always
        // refills; the timestamp moves only after refillPackages returns, so a failed refill is
        // retried on the next call.
        if(runtime.profile.approved &&
            (force || System.currentTimeMillis() - runtime.packagesAt > 60_000)) {
            runtime.profile.refillPackages()
            runtime.packagesAt = System.currentTimeMillis()
        }
    }

    suspend fun refreshMls(owner: String, token: String) = withContext(Dispatchers.IO) {
        if(!isMlsEnabled(owner)) return@withContext
        val runtime = runtime(owner, token)
        // Read before refresh, so a profile that was not yet approved forces a refill, for example
        // on the refresh where approval first shows up.
        val approved = runtime.profile.approved
        val migration = runtime.profile.refresh()
        // A device request pending for more than ten minutes is started again
        if(migration?.optString("status") == "pending" &&
            migration.optLong("requestedAt") < System.currentTimeMillis()/1000 - 600)
            runtime.profile.initialize()
        ensurePackages(runtime, !approved)
    }

    /**
     * Thin wrappers for this one and the two below: they move the call to IO and go through
     * runtime(), so they need the active token.
     */
    suspend fun approveMls(owner: String, token: String, target: JSONObject): JSONObject = withContext(Dispatchers.IO) { runtime(owner, token).profile.approve(target) }

    suspend fun revokeMls(owner: String, token: String, target: JSONObject): JSONObject = withContext(Dispatchers.IO) { runtime(owner, token).profile.revoke(target) }

    suspend fun confirmMlsMigration(owner: String, token: String, root: JSONObject): JSONObject? = withContext(Dispatchers.IO) { runtime(owner, token).profile.confirmMigration(root) }

    /**
     * Synchronized so that two concurrent first calls cannot each generate and save a different
     * identity.
     */
    @Synchronized
    private fun local(owner: String): Local {
        identities[owner]?.let { return it }
        vault.readStrict("crypto.identity.$owner")?.let { stored ->
            val json = JSONObject(stored)
            return Local(json.getString("id"), PrivateIdentity(json.getString("encryption"), json.getString("signing"))).also { identities[owner] = it }
        }
        // An owner with existing data must never get a silently regenerated identity
        if (isMlsEnabled(owner) || database.hasOwnerData(owner)) throw GeneralSecurityException("Локальные ключи недоступны; автоматическая замена запрещена")
        val identity = MessageCrypto.generateIdentity()
        val id = UUID.randomUUID().toString()
        // The identity is saved durably before it is cached or returned, so nothing can use keys
        // that are not stored.
        vault.writeDurable(
            "crypto.identity.$owner",
            JSONObject().put("id", id).put("encryption", identity.encryptionKey).put("signing", identity.signingKey).toString()
        )
        return Local(id, identity).also { identities[owner] = it }
    }

    /**
     * Maps device id to "userId:fingerprint"; an empty object when nothing has been pinned for the
     * chat.
     */
    private fun pins(owner: String, chat: String): JSONObject = JSONObject(vault.readStrict("crypto.trust.$owner.$chat") ?: "{}")

    private fun bindPeer(owner: String, chat: String, peer: String) {
        // The round trip through UUID only accepts the canonical lowercase form, and a chat with
        // yourself is rejected; both raise IllegalArgumentException.
        require(UUID.fromString(peer).toString() == peer && owner != peer)
        val previous = vault.readStrict("crypto.peer.$owner.$chat")
        // The first peer stored for a chat is permanent; binding the same peer again is harmless,
        // a different one aborts.
        if (previous != null && previous != peer) throw GeneralSecurityException("Conversation peer changed")
        if (previous == null) vault.writeDurable("crypto.peer.$owner.$chat", peer)
        knownPeers.computeIfAbsent(owner) { ConcurrentHashMap() }[chat] = peer
    }

    private fun allowedOwner(owner: String, chat: String, device: CryptoDevice) {
        // A device may belong only to the owner or to the chat's bound peer; with no binding
        // stored, only the owner's devices pass.
        if (device.userId != owner && device.userId != vault.readStrict("crypto.peer.$owner.$chat")) throw GeneralSecurityException("Unrelated device injected into conversation")
    }

    /**
     * Pins the devices the user confirmed, for example those carried by VerifyDevices.
     */
    suspend fun trust(owner: String, chat: String, devices: List<CryptoDevice>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val pins = pins(owner, chat)
            devices.forEach { device ->
                require(MessageCrypto.fingerprint(device.public) == device.fingerprint)
                allowedOwner(owner, chat, device)
                pins.put(device.id, "${device.userId}:${device.fingerprint}")
            }
            // The pins are written once after the loop, so one bad device aborts the call without
            // storing any of them.
            vault.writeDurable("crypto.trust.$owner.$chat", pins.toString())
        }
    }

    /**
     * Recomputes the fingerprint from the listed keys instead of trusting the fingerprint field,
     * and rejects any mismatch.
     */
    private fun parseDevice(item: JSONObject): CryptoDevice {
        val public = PublicIdentity(item.getString("encryptionKey"), item.getString("signingKey"))
        val fingerprint = MessageCrypto.fingerprint(public)
        if (fingerprint != item.getString("fingerprint")) throw GeneralSecurityException("Public identity fingerprint mismatch")
        return CryptoDevice(item.getString("id"), item.getString("userId"), public, fingerprint)
    }

    // Registers this device's identity for the owner once per token and checks
    // that the server echoes back the same device, user and fingerprint.
    private suspend fun register(owner: String, token: String) {
        // Exits early once this token has registered, so repeated syncs do not go back to the
        // server.
        if (registrations[owner] == token) return
        val local = local(owner)
        val identity = MessageCrypto.publicIdentity(local.secrets)
        val challenge = JSONObject(
            api.request(
                "devices/challenge",
                "POST",
                JSONObject(),
                token
            )
        )
        val body = JSONObject()
            .put("deviceId", local.id)
            .put("encryptionKey", identity.encryptionKey)
            .put("signingKey", identity.signingKey)
            .put("clientVersion", if (isMlsEnabled(owner)) 3 else 2)
            .put("nonce", challenge.getString("nonce"))
            .put(
                "proof",
                MessageCrypto.registrationProof(
                    local.secrets,
                    owner,
                    challenge.getString("sessionId"),
                    challenge.getString("nonce"),
                    local.id
                )
            )
        val registered = parseDevice(
            JSONObject(api.request("devices", "POST", body, token))
        )
        if (registered.id != local.id ||
            registered.userId != owner ||
            registered.fingerprint != MessageCrypto.fingerprint(identity)
        ) {
            throw GeneralSecurityException("Device registration changed identity")
        }
        // Cached only after the server's echo has passed the checks above.
        registrations[owner] = token
    }

    /**
     * Sets up an owner's session; mlsAvailable reports whether the server offers MLS.
     */
    suspend fun connect(
        owner: String,
        token: String,
        mlsAvailable: Boolean = false,
        chats: List<RemoteChat> = emptyList()
    ): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Every chat is bound first, so a changed peer aborts before anything is registered.
            chats.forEach { bindPeer(owner, it.id, it.peerId) }
            // MLS can be switched on here but never off; a server without MLS gets a 503 instead
            // of a downgrade.
            if (isMlsEnabled(owner) && !mlsAvailable) {
                throw ApiFailure(
                    503,
                    "Сервер временно не поддерживает MLS. Ключи сохранены",
                    "mls_server_required"
                )
            }
            if (mlsAvailable && !isMlsEnabled(owner)) {
                // Loads or creates the identity before the flag is written, because once the flag
                // is set local() refuses to generate keys.
                local(owner)
                vault.writeDurable("crypto.mls.enabled.$owner", "true")
                // Forces a new registration so the server sees clientVersion 3.
                registrations.remove(owner)
            }
            // Written directly, replacing any earlier token, so the runtime() call below takes
            // this token.
            activeSessions[owner] = token
            register(owner, token)
            if (isMlsEnabled(owner)) {
                val runtime = runtime(owner, token)
                runtime.profile.initialize()
                ensurePackages(runtime, force = true)
            }
        }
    }

    /**
     * With MLS this only demands an approved profile; legacy owners get a fresh directory and a
     * VerifyDevices failure listing devices that still need confirmation.
     */
    suspend fun validateDevices(owner: String, token: String, chat: String, peerId: String): Unit =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                bindPeer(owner, chat, peerId)
                if (isMlsEnabled(owner)) {
                    runtime(owner, token).profile.requireApproved()
                } else {
                    register(owner, token)
                    requireTrusted(owner, chat, devices(owner, token, chat))
                }
            }
        }

    /**
     * Fetches the chat's device directory and validates it before caching the raw response, which
     * queue and legacyFingerprints read later.
     */
    private suspend fun devices(owner: String, token: String, chat: String): List<CryptoDevice> {
        val response = JSONArray(api.request("chats/$chat/devices", token = token))
        val devices = (0 until response.length()).map { parseDevice(response.getJSONObject(it)) }
        // More than 32 entries or a repeated device id makes the whole directory invalid.
        if (devices.size > 32 ||
            devices.map(CryptoDevice::id).toSet().size != devices.size
        ) throw GeneralSecurityException("Invalid device directory")
        devices.forEach { allowedOwner(owner, chat, it) }
        // A directory without this device means the server dropped it, so registration is
        // forgotten and the caller is told to reconnect with 409.
        val own = devices.firstOrNull { it.id == local(owner).id } ?: run {
            registrations.remove(owner)
            throw ApiFailure(409, "Подключите устройство заново")
        }
        if (own.userId != owner || own.fingerprint != MessageCrypto.fingerprint(
                MessageCrypto.publicIdentity(local(owner).secrets)
            )
        ) throw GeneralSecurityException("Own identity changed")
        // Only a directory that passed every check is cached.
        vault.writeDurable("crypto.devices.$owner.$chat", response.toString())
        return devices
    }

    private fun requireTrusted(owner: String, chat: String, devices: List<CryptoDevice>) {
        devices.forEach { allowedOwner(owner, chat, it) }
        val local = local(owner)
        val pinned = pins(owner, chat)
        // An entry carrying this device's id must also carry the owner and the local key's
        // fingerprint.
        if (devices.any {
            it.id == local.id && (
                it.userId != owner ||
                    it.fingerprint != MessageCrypto.fingerprint(
                        MessageCrypto.publicIdentity(local.secrets)
                    )
                )
        }) throw GeneralSecurityException("Own device identity mismatch")
        // Every device except our own must match its pin exactly as "userId:fingerprint". Unpinned
        // devices and changed pins both go back to the caller for verification, with changed
        // marking a device that had a pin before.
        val pending = devices.filterNot { it.id == local.id && it.userId == owner }.filter {
            pinned.optString(it.id) != "${it.userId}:${it.fingerprint}"
        }.map { it.copy(changed = pinned.has(it.id)) }
        if (pending.isNotEmpty()) throw VerifyDevices(pending)
    }

    /**
     * Reads stored messages only, with no network call.
     */
    suspend fun cached(owner: String, chat: String) = withContext(Dispatchers.IO) {
        database.list(owner, chat)
    }
    // Newest persisted message of the chat.
    suspend fun latest(owner: String, chat: String) = withContext(Dispatchers.IO) {
        database.latest(owner, chat)
    }
    suspend fun pendingChats(owner: String) = withContext(Dispatchers.IO) {
        database.pendingChats(owner)
    }
    suspend fun cursor(owner: String, chat: String) = withContext(Dispatchers.IO) {
        // An MLS cursor is read from the sealed ledger record for this device and chat, and is 0
        // when the record or its cursor field is absent; legacy owners use the database cursor.
        if (isMlsEnabled(owner)) database.sealedRecord(
            owner,
            "mls/${local(owner).id}/$chat/ledger",
        )?.let { JSONObject(it).optLong("cursor") } ?: 0L else database.cursor(owner, chat)
    }
    /**
     * Display form of the local public key; for an owner without data this call generates the
     * identity first.
     */
    suspend fun ownFingerprint(owner: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            MessageCrypto.displayFingerprint(
                MessageCrypto.publicIdentity(local(owner).secrets)
            )
        }
    }

    /**
     * Converts a frame to the server's envelope JSON; frame() below must read the same field
     * names.
     */
    private fun json(frame: SealedMessage) = JSONObject().put("chatId", frame.header.chatId)
        .put("messageId", frame.header.messageId).put("senderUserId", frame.header.senderUserId)
        .put("senderDeviceId", frame.header.senderDeviceId)
        .put("recipientUserId", frame.header.recipientUserId)
        .put("recipientDeviceId", frame.header.recipientDeviceId)
        .put("senderFingerprint", frame.header.senderFingerprint)
        .put("recipientFingerprint", frame.header.recipientFingerprint)
        .put("ciphertext", frame.ciphertext).put("signature", frame.signature)
        .put("version", frame.header.version)

    /**
     * getString and getInt throw JSONException when a field is missing, so a malformed envelope
     * aborts the sync.
     */
    private fun frame(json: JSONObject) = SealedMessage(FrameHeader(
        json.getString("chatId"), json.getString("messageId"),
        json.getString("senderUserId"), json.getString("senderDeviceId"),
        json.getString("recipientUserId"), json.getString("recipientDeviceId"),
        json.getString("senderFingerprint"), json.getString("recipientFingerprint"),
        json.getInt("version")), json.getString("ciphertext"), json.getString("signature"))

    // Loads and verifies the chat's identity directories, builds the certified device map,
    // then pages through the stored history addressed to this device, decrypts it and
    // applies each page to the database.
    private suspend fun legacyMlsHistory(owner: String, token: String, chat: String, peer: String, runtime: MlsRuntime) {
        val identity = JSONArray(api.request("chats/$chat/identity", token = token))
        val owners = (0 until identity.length()).map { identity.getJSONObject(it).getString("userId") }
        // The chat must have exactly two identity entries, one each for owner and peer.
        if (owners.size != 2 || owners.toSet() != setOf(owner, peer)) throw GeneralSecurityException("Участники чата изменились")
        // Entries with a null root are left out, and the profiles that verifyDirectories returns
        // are read by the same index as these roots.
        val roots = (0 until identity.length()).mapNotNull { i -> identity.getJSONObject(i).takeUnless { it.isNull("root") } }
        val profile = try {
            runtime.profile.verifyDirectories(roots)
        } catch (e: LegacyRootConfirmation) {
            // The peer's root still needs confirming, which is reported as waiting instead of as a
            // failure.
            throw MlsWaiting("Собеседнику нужно подтвердить переход на новое шифрование")
        }
        val devices = LinkedHashMap<String, CryptoDevice>()
        roots.forEachIndexed { index, root ->
            val subjects = profile[index].bindings.let { bindings ->
                (0 until bindings.length()).map { bindings.getJSONObject(it).getJSONObject("subject").getString("deviceId") }.toSet()
            }
            val listed = root.getJSONArray("devices")
            for (i in 0 until listed.length()) {
                val device = listed.getJSONObject(i).getJSONObject("device")
                // Only listed devices whose id appears among the certified binding subjects are
                // added.
                if (device.getString("id") in subjects) devices[device.getString("id")] = parseDevice(device)
            }
            val rootJson = root.getJSONObject("root")
            // The root's deviceId is copied into "id" so that parseDevice can read the root device
            // too.
            val rootObject = JSONObject(rootJson.toString()).put("id", rootJson.getString("deviceId"))
            devices[rootObject.getString("id")] = parseDevice(rootObject)
        }
        val local = local(owner)
        do {
            // The cursor is read again each page, after the previous page was applied; for
            // example, after=10 with items 11 and 12 leaves received at 12.
            val after = database.cursor(owner, chat)
            var received = after
            val page = JSONObject(api.request("chats/$chat/messages?deviceId=${local.id}&after=$after&limit=25", token = token))
            val messages = page.getJSONArray("items")
            val decoded = mutableListOf<ChatMessage>()
            for (i in 0 until messages.length()) {
                val item = messages.getJSONObject(i)
                val message = frame(item.getJSONObject("envelope"))
                val header = message.header
                val seq = item.getLong("seq")
                // Besides the routing fields, seq must rise strictly, so replayed or reordered
                // items abort the import.
                if (header.chatId != chat || header.recipientUserId != owner || header.recipientDeviceId != local.id || seq <= received) {
                    throw GeneralSecurityException("Адрес старого сообщения изменился")
                }
                val sender = devices[header.senderDeviceId] ?: parseDevice(JSONObject(api.request("devices/${header.senderDeviceId}", token = token)))
                allowedOwner(owner, chat, sender)
                if (sender.userId != header.senderUserId) throw GeneralSecurityException("Отправитель старого сообщения изменился")
                if (sender.id == local.id) {
                    if (sender.fingerprint != MessageCrypto.fingerprint(MessageCrypto.publicIdentity(local.secrets))) {
                        throw GeneralSecurityException("Ключ устройства изменился")
                    }
                } else if (devices[sender.id]?.fingerprint != sender.fingerprint &&
                    pins(owner, chat).optString(sender.id) != "${sender.userId}:${sender.fingerprint}"
                ) {
                    // A sender missing from the verified directories is still migrating.
                    if (roots.none { it.getString("userId") == sender.userId }) {
                        throw MlsWaiting("Собеседник ещё подключает новое шифрование; история сохранена")
                    }
                    throw GeneralSecurityException("Не подтверждён старый ключ отправителя")
                }
                val plaintext = MessageCrypto.decrypt(local.secrets, sender.public, message)
                // Plaintext must be between 1 and 4000 bytes, the same limit queue applies.
                if (plaintext.isEmpty() || plaintext.size > 4000) throw GeneralSecurityException("Повреждено старое сообщение")
                decoded += ChatMessage(header.messageId, seq, String(plaintext, Charsets.UTF_8), item.getLong("createdAt") * 1000, sender.userId == owner, false)
                received = seq
            }
            // nextCursor must equal the last seq taken, and a page that reports more items but
            // brings none is rejected so the loop cannot run forever.
            if (page.getLong("nextCursor") != received || (page.getBoolean("hasMore") && decoded.isEmpty())) {
                throw GeneralSecurityException("Курсор старой истории нарушен")
            }
            // Writes are skipped if the session was replaced during the import, and the owner gate
            // keeps them from interleaving with MLS conversation writes.
            runtime.profile.assertCurrent()
            MlsConversation.ownerGate(owner).withLock { database.applyPage(owner, chat, decoded, received) }
        } while (page.getBoolean("hasMore"))
    }

    // Runs under a per-owner lock: sends the queued non-MLS messages, imports those the server
    // rejects as requiring MLS into the conversation, and finishes the one-time legacy history import.
    private suspend fun synchronizeMls(owner: String, token: String, chat: String, peer: String): List<ChatMessage> {
        val syncLock = syncLocks.computeIfAbsent(owner) { Mutex() }
        syncLock.withLock {
            bindPeer(owner, chat, peer)
            val runtime = runtime(owner, token)
            val profile = runtime.profile
            // Restores the profile when no directory has been loaded yet, for example on a new
            // runtime.
            if (profile.directory == null) profile.restore()
            profile.requireApproved()
            ensurePackages(runtime)
            val session = conversation(owner, chat, peer, runtime)
            val completeKey = "mls/${profile.device}/$chat/legacy-complete"
            // The completion flag is per device and chat, so each device imports the legacy
            // history once.
            val needsLegacy = database.sealedRecord(owner, completeKey) != "true"
            if (needsLegacy) legacyMlsHistory(owner, token, chat, peer, runtime)
            val pending = database.pending(owner, chat)
            // Transport 2 entries are skipped when posting; the conversation is synced first only
            // when some other entry will be posted.
            if (pending.any { JSONObject(it.second).optInt("transport") != 2 }) session.sync()
            for ((messageId, json) in pending) {
                val body = JSONObject(json)
                if (body.optInt("transport") == 2) continue
                val accepted = try {
                    JSONObject(api.request("chats/$chat/messages", "POST", body, token))
                } catch (error: ApiFailure) {
                    // Only a 426 with mls_required is recovered, by moving the stored plaintext
                    // into the MLS conversation; every other failure propagates.
                    if (error.status != 426 || error.code != "mls_required") throw error
                    val legacy = database.message(owner, chat, messageId) ?: throw GeneralSecurityException("Нет старого сообщения")
                    session.importLegacy(messageId, legacy.text)
                    continue
                }
                if (accepted.getString("messageId") != messageId) throw GeneralSecurityException("Подтверждение старой очереди изменилось")
                MlsConversation.ownerGate(owner).withLock {
                    profile.assertCurrent()
                    database.accepted(owner, chat, messageId, accepted.getLong("seq"), accepted.getLong("createdAt") * 1000)
                }
            }
            // Whatever is still queued, including messages just imported, is flushed through MLS
            // before the final sync.
            if (database.pending(owner, chat).isNotEmpty()) session.flush()
            session.sync()
            // The history is imported a second time after the sync, and the flag is saved only
            // after that pass, so an interrupted run repeats the import.
            if (needsLegacy) {
                legacyMlsHistory(owner, token, chat, peer, runtime)
                database.saveSealedRecords(owner, mapOf(completeKey to "true"))
            }
            return database.list(owner, chat)
        }
    }

    /**
     * Builds the legacy send body with one envelope per device, for example three for two owner
     * devices and one peer device.
     */
    private fun request(
        owner: String,
        chat: String,
        id: String,
        text: String,
        devices: List<CryptoDevice>,
    ): JSONObject {
        // Throws VerifyDevices before anything is encrypted if any device is unpinned or changed.
        requireTrusted(owner, chat, devices)
        // At least one device has to belong to someone other than the owner.
        if (devices.all { it.userId == owner })
            throw ApiFailure(409, "Собеседник ещё не подключил устройство")
        val current = local(owner)
        val fingerprint = MessageCrypto.fingerprint(MessageCrypto.publicIdentity(current.secrets))
        val envelopes = JSONArray()
        // The owner's own devices get envelopes too, including this one, which lets synchronize
        // decrypt the text again when it must re-encrypt.
        for (device in devices) {
            val frame = MessageCrypto.encrypt(
                current.secrets,
                device.public,
                FrameHeader(chat, id, owner, current.id, device.userId, device.id, fingerprint,
                    device.fingerprint),
                text.toByteArray(Charsets.UTF_8),
            )
            envelopes.put(json(frame))
        }
        return JSONObject().put("messageId", id).put("envelopes", envelopes)
    }

    /** Queues a message for sending to the peer of a chat. */
    suspend fun queue(
        owner: String,
        token: String,
        chat: String,
        peerId: String,
        text: String,
        messageId: String = UUID.randomUUID().toString(),
    ) = withContext(Dispatchers.IO) {
        // MLS messages skip the shared mutex and this method's checks, and go straight into the
        // conversation's queue.
        if (isMlsEnabled(owner)) {
            bindPeer(owner, chat, peerId)
            val runtime = runtime(owner, token)
            if (runtime.profile.directory == null) runtime.profile.restore()
            conversation(owner, chat, peerId, runtime).enqueue(text, messageId); return@withContext
        }
        mutex.withLock {
            bindPeer(owner, chat, peerId)
            // A non-canonical message id fails require with IllegalArgumentException.
            require(UUID.fromString(messageId).toString() == messageId)
            // An id already stored with the same trimmed text is treated as a retry and nothing is
            // added.
            if (!database.hasMessage(owner, chat, messageId, text.trim())) {
                val bytes = text.toByteArray(Charsets.UTF_8)
                // The limit applies to the untrimmed text's UTF-8 bytes, while the stored and
                // encrypted text is trimmed.
                if (text.isBlank() || bytes.size > 4000) throw ApiFailure(400, "Сократите сообщение")
                // At most 50 messages may wait per chat.
                if (database.pending(owner, chat).size >= 50)
                    throw ApiFailure(409, "Дождитесь отправки предыдущих сообщений")
                // Prefers the cached directory and contacts the server only when none is cached.
                val cachedDevices = vault.readStrict("crypto.devices.$owner.$chat")?.let {
                    val array = JSONArray(it)
                    List(array.length()) { index -> parseDevice(array.getJSONObject(index)) }
                }
                val devices = cachedDevices ?: run {
                    register(owner, token)
                    devices(owner, token, chat)
                }
                // Encryption happens at queue time, so the stored payload is the exact body
                // synchronize will post.
                database.enqueue(owner, chat, messageId, text.trim(), request(owner, chat, messageId, text.trim(), devices).toString())
            }
        }
    }

  // Registers the device, sends pending messages, then pages through new envelopes for one chat.
  suspend fun synchronize(owner: String, token: String, chat: String, peerId: String): List<ChatMessage> = withContext(Dispatchers.IO) {
    // These three codes mean the peer or the group is not ready yet, so they become MlsWaiting and
    // the caller can wait instead of failing.
    if (isMlsEnabled(owner)) return@withContext try { synchronizeMls(owner, token, chat, peerId) } catch (failure: ApiFailure) { if (failure.code in listOf("mls_welcome_missing", "mls_update_required", "peer_offline_setup")) throw MlsWaiting(failure.message) else throw failure }
    mutex.withLock {
      bindPeer(owner, chat, peerId)
      register(owner, token)
      var trusted = devices(owner, token, chat)
      // Every listed device must be trusted before any pending message is sent.
      requireTrusted(owner, chat, trusted)
      val local = local(owner)
      database.pending(owner, chat).forEach { (id, payload) ->
        val json = JSONObject(payload)
        val ack = try { JSONObject(api.request("chats/$chat/messages", "POST", json, token)) }
        catch (failure: ApiFailure) {
          if (failure.code != "devices_changed") throw failure
          // The recipient devices changed: re-encrypt the pending message for the current set.
          trusted = devices(owner, token, chat)
          requireTrusted(owner, chat, trusted)
          val envelopes = json.getJSONArray("envelopes")
          val frames = (0 until envelopes.length()).map { frame(envelopes.getJSONObject(it)) }
          // first throws NoSuchElementException if the stored payload has no envelope for this
          // device.
          val current = frames.first { it.header.recipientDeviceId == local.id }
          // This device encrypted the envelope itself, so its own public key serves as the sender
          // key.
          val text = MessageCrypto.decrypt(local.secrets, MessageCrypto.publicIdentity(local.secrets), current).toString(Charsets.UTF_8)
          val refreshed = request(owner, chat, id, text, trusted)
          // The new payload is stored before it is posted, so a failed post leaves the
          // re-encrypted version queued.
          database.replacePending(owner, chat, id, refreshed.toString())
          JSONObject(api.request("chats/$chat/messages", "POST", refreshed, token))
        }
        if (ack.getString("messageId") != id) throw GeneralSecurityException("Message acknowledgement mismatch")
        database.accepted(owner, chat, id, ack.getLong("seq"), ack.getLong("createdAt") * 1000)
      }
      do {
        // Suspends between pages, which gives cancellation a chance during long downloads.
        yield()
        var cursor = database.cursor(owner, chat)
        val page = JSONObject(api.request("chats/$chat/messages?deviceId=${local.id}&after=$cursor&limit=25", token = token))
        val items = page.getJSONArray("items")
        val messages = ArrayList<ChatMessage>()
        for (index in 0 until items.length()) {
          val item = items.getJSONObject(index)
          val frame = frame(item.getJSONObject("envelope"))
          val header = frame.header
          val seq = item.getLong("seq")
          // Each item must be routed to this chat, owner and device, and seq must rise strictly
          // past the cursor.
          if (header.chatId != chat || header.recipientUserId != owner || header.recipientDeviceId != local.id || seq <= cursor) throw GeneralSecurityException("Envelope routing mismatch")
          cursor = seq
          val sender = trusted.firstOrNull { it.id == header.senderDeviceId } ?: parseDevice(JSONObject(api.request("devices/${header.senderDeviceId}", token = token)))
          if (sender.userId != header.senderUserId) throw GeneralSecurityException("Sender owner mismatch")
          // Checking a single sender means an unpinned sender stops the sync with VerifyDevices.
          requireTrusted(owner, chat, listOf(sender))
          val plaintext = MessageCrypto.decrypt(local.secrets, sender.public, frame)
          if (plaintext.isEmpty() || plaintext.size > 4000) throw GeneralSecurityException("Invalid message size")
          messages.add(ChatMessage(header.messageId, seq, plaintext.toString(Charsets.UTF_8), item.getLong("createdAt") * 1000, sender.userId == owner, false))
        }
        val nextCursor = page.getLong("nextCursor")
        if (nextCursor != cursor) throw GeneralSecurityException("Cursor mismatch")
        // The page and its cursor are stored together only after every item on it has passed.
        database.applyPage(owner, chat, messages, nextCursor)
        val hasMore = page.getBoolean("hasMore")
        if (hasMore && messages.isEmpty()) throw GeneralSecurityException("Nonadvancing cursor")
      } while (hasMore)
      database.list(owner, chat)
    }
  }

    /**
     * Drops sessions and runtimes and closes the database; cached identities and registrations
     * stay in memory.
     */
    fun close() {
        activeSessions.clear()
        runtimes.clear()
        database.close()
    }

    suspend fun deleteOwner(owner: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Marked deleted first, so running profiles see themselves as stale before any
                // data goes.
                deletedOwners += owner
                invalidateSession(owner)
                // The owner gate keeps the delete from interleaving with MLS conversation writes.
                MlsConversation.ownerGate(owner).withLock { database.deleteOwner(owner) }
                // Entries keyed by the owner itself, then whole per-owner buckets
                listOf(
                    "crypto.mls.enabled.$owner",
                    "crypto.identity.$owner",
                    "crypto.trust.$owner.",
                    "crypto.peer.$owner.",
                    "crypto.devices.$owner.",
                ).forEach { vault.removePrefix(it) }
                identities.remove(owner)
                registrations.remove(owner)
            }
        }
    }

    /**
     * The device id created together with the identity, plus its private keys.
     */
    private data class Local(val id: String, val secrets: PrivateIdentity)

    /**
     * Runtime state bound to one token; packagesAt holds the epoch milliseconds of the last
     * refill, and 0 forces the first one.
     */
    internal data class MlsRuntime(
        val token: String,
        val profile: MlsDeviceProfile,
        val conversations: ConcurrentHashMap<String, MlsConversation> = ConcurrentHashMap(),
        var packagesAt: Long = 0L,
    )
}
