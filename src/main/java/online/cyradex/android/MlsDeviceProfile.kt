/*
 * Binds one account's device to an MLS client and to the device directory the server publishes for
 * that account. It verifies and pins directories, enrolls the device's MLS signing key, and signs
 * root links, approvals and revocations of other devices. Public entry points that change state
 * run inside operation, which serializes work per owner/device and checks isCurrent before and
 * after. Directory checks take a separate per-owner mutex. refresh sets current and approved
 * through acceptOwn, and approve, revoke and endorseRoot read that state. New key packages pass
 * through a sealed outbox record, and the next refillPackages drains that record first.
 */
package online.cyradex.android

import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.PrivateIdentity
import online.cyradex.crypto.PublicIdentity
import org.json.JSONArray
import org.json.JSONObject

class MlsDeviceProfile(
    val owner: String,
    val device: String,
    private val secrets: PrivateIdentity,
    private val database: MessageDatabase,
    private val request: suspend (String, JSONObject?) -> String,
    private val isCurrent: () -> Boolean = { true },
    private val legacyFingerprints: (String) -> Set<String> = { emptySet() },
) {
    // The mutex lives in the companion map under "owner/device", so every instance for the same
    // device shares it. computeIfAbsent creates at most one mutex per key.
    private val operationLock: Mutex = operationLocks.computeIfAbsent("$owner/$device") { Mutex() }
    // Keyed by owner only, so directory pins for one account are written by one device instance at
    // a time.
    private val directoryLock: Mutex = directoryLocks.computeIfAbsent(owner) { Mutex() }
    val publicIdentity = MessageCrypto.publicIdentity(secrets)
    val fingerprint = MessageCrypto.fingerprint(publicIdentity)
    val engine = MlsClient(database, owner, device, fingerprint, isCurrent)
    // Set only by acceptOwn, and cleared by revoke when this device revokes itself.
    var approved = false
        private set
    private var current: JSONObject? = null
    private var candidate: JSONObject? = null
    // Each read parses a fresh copy, so callers cannot change the stored directory through the
    // returned object.
    val directory: JSONObject? get() = current?.let { JSONObject(it.toString()) }
    val migrationCandidate: JSONObject? get() = candidate?.let { JSONObject(it.toString()) }

    fun assertCurrent() {
        if (!isCurrent()) {
            throw GeneralSecurityException("Вход изменился; операция остановлена")
        }
    }

    // Mutex is not reentrant, so block must not call operation again on this device. Nested calls
    // such as refresh and verifyDirectories avoid that by not taking operationLock. If the session
    // changed while block ran, the result is thrown away, but block's side effects remain.
    suspend fun <T> operation(block: suspend () -> T): T {
        operationLock.withLock {
            assertCurrent()
            return block().also { assertCurrent() }
        }
    }

    // A response that arrives after the session changed is discarded with an exception instead of
    // being returned.
    suspend fun call(path: String, body: JSONObject? = null): String {
        assertCurrent()
        val response = request(path, body)
        assertCurrent()
        return response
    }
    private fun rootName(user: String) = "mls-root/$user"

    // Each directory is checked against that user's stored pin and legacy fingerprints. New pins
    // are collected and saved in one batch only after every directory passes, so one failure
    // leaves all stored pins as they were. The owner's own directory is also stored as
    // "mls-directory", which restore and initialize read later.
    suspend fun verifyDirectories(values: List<JSONObject>): List<VerifiedDirectory> = directoryLock.withLock {
        assertCurrent()
        val pinUpdates = mutableMapOf<String, String>()
        values.map { directory ->
            val user = directory.getString("userId")
            val stored = database.sealedRecord(owner, rootName(user))?.let(::JSONObject)
            DeviceDirectory.verify(directory, stored, legacyFingerprints(user)).also {
                pinUpdates[rootName(user)] = it.pin.toString()
                if (user == owner) pinUpdates["mls-directory"] = directory.toString()
            }
        }.also {
            assertCurrent()
            database.saveSealedRecords(owner, pinUpdates)
        }
    }

    // If this device is missing from the list, the fingerprint check is skipped. current is still
    // replaced, approved becomes false and the result is null. A fingerprint mismatch throws
    // before current changes.
    private fun acceptOwn(directory: JSONObject): JSONObject? {
        if (directory.getString("userId") != owner) throw GeneralSecurityException("Аккаунт устройства изменился")
        val entries = directory.getJSONArray("devices")
        val own = (0 until entries.length()).map(entries::getJSONObject).firstOrNull {
            it.getJSONObject("device").getString("id") == device
        }
        val publicDevice = own?.getJSONObject("device")
        if (publicDevice?.getString("fingerprint") != null &&
            publicDevice.getString("fingerprint") != fingerprint) {
            throw GeneralSecurityException("Ключ устройства изменился")
        }
        current = JSONObject(directory.toString())
        // optBoolean returns false when "active" is missing, so a missing flag leaves the device
        // unapproved.
        approved = own?.getString("status") == "approved" && own.optBoolean("active")
        return own
    }

    // With no stored directory this returns without effect, leaving current null and approved
    // false. A stored copy must still pass its own pin again before it is accepted.
    suspend fun restore(): Unit = operation {
        val raw = database.sealedRecord(owner, "mls-directory") ?: return@operation
        val directory = JSONObject(raw)
        verifyDirectories(listOf(directory))
        acceptOwn(directory)
    }
    // Does not take operationLock, because initialize, approve, revoke, endorseRoot and
    // confirmMigration call it while already holding it.
    suspend fun refresh(): JSONObject? {
        val directory = JSONObject(call("identity"))
        if (directory.getString("userId") != owner) {
            throw GeneralSecurityException("Аккаунт устройства изменился")
        }
        try {
            verifyDirectories(listOf(directory))
            candidate = null
        } catch (error: LegacyRootConfirmation) {
            // keep the unpinned directory so the user can confirm the migration
            DeviceDirectory.verify(directory)
            candidate = JSONObject(directory.toString())
            throw error
        }
        return acceptOwn(directory)
    }
    suspend fun initialize(): JSONObject = operation {
        // Throws when the saved directory already lists this device id but no "mls-state" record
        // exists for it. In that case a fresh init would silently replace the device's MLS key.
        if (database.sealedRecord(owner, "mls-state/$device") == null &&
            database.sealedRecord(owner, "mls-directory")?.let(::JSONObject)?.optJSONArray("devices")
                ?.let { old -> (0 until old.length()).map(old::getJSONObject).any { it.getJSONObject("device").getString("id") == device } } == true
        ) throw GeneralSecurityException(
            "Состояние MLS утрачено; автоматическая замена ключа запрещена",
        )
        // The engine's init result supplies the signing key from "binding" and the possessionProof
        // sent with the upload.
        val start = engine.run(JSONObject().put("op", "init"))
        val key = start.getJSONObject("binding").getString("signatureKey")
        val result = JSONObject(call("identity/device", JSONObject().put("deviceId", device).put("mlsSigningKey", key)
            .put("bindingProof", MessageCrypto.mlsKeyProof(secrets, owner, device, key))
            .put("possessionProof", start.getString("possessionProof"))
            .put("rootProof", MessageCrypto.accountRootProof(secrets, owner, device, key))))
        // The server's own entry must list the same MLS key that was just uploaded, and the upload
        // response must name this device.
        val directory = refresh() ?: throw GeneralSecurityException("Нет сертификата устройства")
        if (directory.getString("mlsSigningKey") != key ||
            result.getJSONObject("device").getString("id") != device) {
            throw GeneralSecurityException("Ключ MLS не прошёл проверку")
        }
        // Only an approved device links itself to the account root.
        if (approved) endorseRoot()
        JSONObject(directory.toString())
    }

    fun requireApproved() {
        if (!approved) throw ApiFailure(
            403,
            "Подтвердите вход на ранее подключённом устройстве",
            "device_approval_required",
        )
    }
    // Returns early when a link for this device already exists, so repeated calls send at most one
    // root-link request per loaded directory.
    private suspend fun endorseRoot() {
        val directory = current ?: throw GeneralSecurityException("Нет каталога устройств")
        val root = directory.getJSONObject("root")
        val links = directory.optJSONArray("links") ?: JSONArray()
        if ((0 until links.length()).map(links::getJSONObject)
                .any { it.getJSONObject("device").getString("id") == device }
        ) return
        val proof = MessageCrypto.rootLinkProof(
            secrets, owner, device, root.getString("fingerprint"),
            root.getLong("generation"), root.getString("mlsSigningKey"),
        )
        call("identity/root-link", JSONObject().put("deviceId", device).put("proof", proof))
        // Reloads the directory so the new link appears in current.
        refresh()
    }

    // Needs the candidate left by a failed refresh. The presented root must match that candidate,
    // and this device's fingerprint must be in the owner's legacy set.
    suspend fun confirmMigration(presentedRoot: JSONObject): JSONObject? = operation {
        val replacement = candidate
            ?: throw GeneralSecurityException("Проверьте запрос заново")
        val expected = replacement.getJSONObject("root")
        if (!rootMatches(presentedRoot, expected) ||
            fingerprint !in legacyFingerprints(owner)
        ) throw GeneralSecurityException("Подтвердите переход на прежнем доверенном устройстве")
        // The directory is fetched again and its root compared once more, so a root that changed
        // after the candidate was saved is not signed.
        val directory = JSONObject(call("identity"))
        DeviceDirectory.verify(directory)
        val root = directory.getJSONObject("root")
        if (!rootMatches(presentedRoot, root)) {
            throw GeneralSecurityException("Основное устройство изменилось")
        }
        val proof = MessageCrypto.rootLinkProof(
            secrets, owner, device, root.getString("fingerprint"),
            root.getLong("generation"), root.getString("mlsSigningKey"),
        )
        call("identity/root-link", JSONObject().put("deviceId", device).put("proof", proof))
        refresh()
    }

    // Only the fingerprint and MLS key are compared. Generation is taken from the freshly fetched
    // root when signing.
    private fun rootMatches(presented: JSONObject, actual: JSONObject): Boolean =
        actual.getString("fingerprint") == presented.getString("fingerprint") &&
            actual.getString("mlsSigningKey") == presented.getString("mlsSigningKey")
    // Callers refresh first, so current holds the latest directory. The device the user was shown
    // must still exist with the same fingerprint and MLS key.
    private fun target(presented: JSONObject): JSONObject {
        val devices = current!!.getJSONArray("devices")
        val presentedDevice = presented.getJSONObject("device")
        val target = (0 until devices.length()).map(devices::getJSONObject).firstOrNull {
            it.getJSONObject("device").getString("id") == presentedDevice.getString("id")
        } ?: throw GeneralSecurityException("Запрос устройства исчез")
        val publicDevice = target.getJSONObject("device")
        if (publicDevice.getString("fingerprint") != presentedDevice.getString("fingerprint") ||
            target.getString("mlsSigningKey") != presented.getString("mlsSigningKey")
        ) throw GeneralSecurityException("Ключ устройства изменился")
        return target
    }
    suspend fun approve(presented: JSONObject): JSONObject = operation {
        refresh(); requireApproved(); val target = target(presented); val root = current!!.getJSONObject("root")
        val requestedAt = target.getLong("requestedAt")
        // Requests older than 600 seconds are refused. With the clock at 1_000_000 s, requestedAt
        // 999_399 fails and 999_400 passes.
        if (target.getString("status") != "pending" ||
            target.getString("nonce") != presented.getString("nonce") ||
            requestedAt < System.currentTimeMillis() / 1_000 - 600
        ) throw GeneralSecurityException("Запрос подключения изменился или истёк")
        val targetDevice = target.getJSONObject("device")
        val signature = MessageCrypto.mlsDeviceApproval(
            secrets,
            owner,
            root.getString("fingerprint"),
            root.getLong("generation"),
            device,
            targetDevice.getString("id"),
            targetDevice.getString("fingerprint"),
            target.getString("mlsSigningKey"),
            target.getString("nonce"),
        )
        val response = JSONObject(
            call(
                "identity/approve",
                JSONObject().put("actorDeviceId", device).put("targetDeviceId", targetDevice.getString("id"))
                    .put("signature", signature)
            )
        )
        // Reloads so current and approved reflect the server after approval.
        refresh(); response
    }

    suspend fun revoke(presented: JSONObject): JSONObject = operation {
        refresh(); requireApproved(); val target = target(presented); val root = current!!.getJSONObject("root")
        val targetDevice = target.getJSONObject("device")
        val signature = MessageCrypto.mlsDeviceRevocation(
            secrets,
            owner,
            root.getString("fingerprint"),
            root.getLong("generation"),
            device,
            targetDevice.getString("id"),
            targetDevice.getString("fingerprint"),
            target.getString("mlsSigningKey"),
        )
        val response = JSONObject(
            call(
                "identity/revoke",
                JSONObject().put("actorDeviceId", device).put("targetDeviceId", targetDevice.getString("id"))
                    .put("signature", signature)
            )
        )
        // A device that revokes itself just drops approved without fetching again. Revoking
        // another device reloads the directory.
        if (targetDevice.getString("id") == device) approved = false else refresh()
        response
    }

    // The digest is recomputed from body before the signature is checked against this device's own
    // public identity.
    private fun verifyPackage(keyPackage: JSONObject) {
        if (keyPackage.getString("userId") != owner ||
            keyPackage.getString("deviceId") != device ||
            MessageCrypto.mlsWireDigest(keyPackage.getString("body")) != keyPackage.getString("digest")
        ) throw GeneralSecurityException("Пакет ключей не прошёл проверку")
        MessageCrypto.verifyMlsPackage(
            publicIdentity,
            owner,
            device,
            keyPackage.getString("id"),
            keyPackage.getLong("expiresAt"),
            keyPackage.getString("digest"),
            keyPackage.getString("signature"),
        )
    }

    suspend fun refillPackages(count: Int = 3): Int = operation {
        requireApproved(); require(count in 1..10)
        val outboxName = "mls-package-outbox/$device"
        var outbox =
            JSONArray(database.sealedRecord(owner, outboxName) ?: "[]")
        // The queue is drained from the head, and each removal is saved at once. If an upload
        // throws, that entry stays queued for the next call.
        while (outbox.length() > 0) {
            val pending = outbox.getJSONObject(0)
            // Packages within 300 s of expiry are dropped unsent. With now at 1000, expiresAt 1300
            // is discarded and 1301 is sent.
            if (pending.getLong("expiresAt") > System.currentTimeMillis() / 1_000 + 300) {
                call("mls/packages", pending)
            }
            outbox = JSONArray((1 until outbox.length()).map(outbox::getJSONObject))
            database.saveSealedRecords(owner, mapOf(outboxName to outbox.toString()))
        }
        var available =
            JSONArray(call("mls/packages?deviceId=$device"))
        // More than 20 packages on the server, any invalid package, or a repeated id aborts the
        // whole refill.
        if (available.length() > 20) throw GeneralSecurityException("Неверный пул ключей")
        val seen = mutableSetOf<String>()
        for (index in 0 until available.length()) {
            val keyPackage = available.getJSONObject(index)
            verifyPackage(keyPackage)
            val id = keyPackage.getString("id")
            if (!seen.add(id)) throw GeneralSecurityException("Повтор пакета ключей")
        }
        // Only the shortfall is created. count 3 with 1 on the server makes 2, and with 5 on the
        // server makes none.
        repeat((count - available.length()).coerceAtLeast(0)) {
            lateinit var item: JSONObject
            // the signed package is queued in the outbox until the upload succeeds
            engine.run(JSONObject().put("op", "key_package")) { result ->
                val body = result.getString("keyPackage")
                val id = UUID.randomUUID().toString()
                // 604_000 seconds is 800 s short of seven days.
                val expiresAt = System.currentTimeMillis() / 1_000 + 604_000
                item = JSONObject().put("id", id).put("deviceId", device).put("body", body)
                    .put("expiresAt", expiresAt).put(
                        "signature",
                        MessageCrypto.mlsPackageProof(
                            secrets, owner, device, id, expiresAt, MessageCrypto.mlsWireDigest(body),
                        ),
                    )
                // The callback hands the engine the outbox record holding this single package.
                mapOf(outboxName to JSONArray().put(item).toString())
            }
            call("mls/packages", item)
            // Runs only after the upload returned, so a failed upload leaves the package in the
            // outbox.
            database.saveSealedRecords(owner, mapOf(outboxName to "[]"))
        }
        // Computed from the earlier fetch, not fetched again. count 3 with 1 available returns 3,
        // and with 5 available returns 5.
        maxOf(count, available.length())
    }

    companion object {
        /**
         * Entries are never removed, so each mutex lasts as long as the process.
         */
        private val operationLocks = ConcurrentHashMap<String, Mutex>()
        private val directoryLocks = ConcurrentHashMap<String, Mutex>()
    }
}
