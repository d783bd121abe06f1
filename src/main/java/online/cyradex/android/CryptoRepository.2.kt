package online.cyradex.android

import android.app.Application
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.PrivateIdentity
import online.cyradex.crypto.PublicIdentity
import org.json.JSONObject

class CryptoRepository(application: Application) {
    private val vault = LocalVault(application)
    private val database = MessageDatabase.get(application)
    private val identities: MutableMap<String, Local> = ConcurrentHashMap()
    private val knownPeers = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()
    private val mutex = Mutex()
    suspend fun approveMls(owner: String, token: String, target: JSONObject): JSONObject = withContext(Dispatchers.IO) { runtime(owner, token).profile.approve(target) }

    suspend fun revokeMls(owner: String, token: String, target: JSONObject): JSONObject = withContext(Dispatchers.IO) { runtime(owner, token).profile.revoke(target) }

    suspend fun confirmMlsMigration(owner: String, token: String, root: JSONObject): JSONObject = withContext(Dispatchers.IO) { runtime(owner, token).profile.confirmMigration(root) }

    /**
     * Synchronized so two concurrent first calls cannot both generate and store different
     * identities for one owner.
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
        vault.writeDurable(
            "crypto.identity.$owner",
            JSONObject().put("id", id).put("encryption", identity.encryptionKey).put("signing", identity.signingKey).toString()
        )
        return Local(id, identity).also { identities[owner] = it }
    }

    private fun pins(owner: String, chat: String): JSONObject = JSONObject(vault.readStrict("crypto.trust.$owner.$chat") ?: "{}")

    private fun bindPeer(owner: String, chat: String, peer: String) {
        // The peer must be a UUID in canonical form, so its round-trip string matches, and it
        // cannot be the owner.
        require(UUID.fromString(peer).toString() == peer && owner != peer)
        val previous = vault.readStrict("crypto.peer.$owner.$chat")
        // The peer binding is write-once: the same peer passes, a different one throws.
        if (previous != null && previous != peer) throw GeneralSecurityException("Conversation peer changed")
        if (previous == null) vault.writeDurable("crypto.peer.$owner.$chat", peer)
        knownPeers.computeIfAbsent(owner) { ConcurrentHashMap() }[chat] = peer
    }

    private fun allowedOwner(owner: String, chat: String, device: CryptoDevice) {
        // With no peer bound yet, only the owner's own devices pass.
        if (device.userId != owner && device.userId != vault.readStrict("crypto.peer.$owner.$chat")) throw GeneralSecurityException("Unrelated device injected into conversation")
    }

    suspend fun trust(owner: String, chat: String, devices: List<CryptoDevice>) = withContext(Dispatchers.IO) {
        // The mutex keeps this read-modify-write atomic, so concurrent trust calls cannot drop
        // each other's pins.
        mutex.withLock {
            val pins = pins(owner, chat)
            devices.forEach { device ->
                require(MessageCrypto.fingerprint(device.public) == device.fingerprint)
                allowedOwner(owner, chat, device)
                // Keyed by device id as "userId:fingerprint", so a repeated id overwrites the
                // earlier pin.
                pins.put(device.id, "${device.userId}:${device.fingerprint}")
            }
            // Pins are written only after every device passes, so one failing device leaves the
            // stored pins unchanged.
            vault.writeDurable("crypto.trust.$owner.$chat", pins.toString())
        }
    }

    private fun parseDevice(item: JSONObject): CryptoDevice {
        val public = PublicIdentity(item.getString("encryptionKey"), item.getString("signingKey"))
        // The fingerprint is recomputed from the keys and only the recomputed value is kept.
        val fingerprint = MessageCrypto.fingerprint(public)
        if (fingerprint != item.getString("fingerprint")) throw GeneralSecurityException("Public identity fingerprint mismatch")
        return CryptoDevice(item.getString("id"), item.getString("userId"), public, fingerprint)
    }
}
