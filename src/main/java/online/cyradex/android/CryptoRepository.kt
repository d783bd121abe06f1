package online.cyradex.android

import android.content.Context
import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import online.cyradex.crypto.MessageCrypto
import org.json.JSONArray

class CryptoRepository(
    context: Context,
    private val api: Api,
    databaseName: String = "cyradex_messages.db"
) {
    private val vault = LocalVault(context)
    private val database = MessageDatabase(context, vault, databaseName)
    private val mutex = Mutex()
    private val identities = mutableMapOf<String, Local>()
    private val registrations = ConcurrentHashMap<String, String>()
    private val runtimes = ConcurrentHashMap<String, MlsRuntime>()
    private val deletedOwners = ConcurrentHashMap.newKeySet<String>()
    private val activeSessions = ConcurrentHashMap<String, String>()
    private val knownPeers = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()
    private val syncLocks = ConcurrentHashMap<String, Mutex>()

    fun isMlsEnabled(owner: String) = vault.readStrict("crypto.mls.enabled.$owner") == "true"

    fun mlsDirectory(owner: String) = runtimes[owner]?.profile?.directory
    fun mlsMigration(owner: String) = runtimes[owner]?.profile?.migrationCandidate?.getJSONObject("root")
    fun mlsApproved(owner: String) = runtimes[owner]?.profile?.approved == true
    fun mlsDeviceId(owner: String) = runtimes[owner]?.profile?.device

    suspend fun restoreMls(owner: String, token: String, chats: List<RemoteChat>): Unit = withContext(Dispatchers.IO) {
        if(!isMlsEnabled(owner)) return@withContext
        chats.forEach { bindPeer(owner, it.id, it.peerId) }
        runtime(owner, token).profile.restore()
    }

    fun invalidateSession(owner: String) {
        // Clearing the token lets the next runtime call start a session with a new one.
        activeSessions.remove(owner)
        runtimes.remove(owner)
        registrations.remove(owner)
    }

    private fun legacyFingerprints(owner: String, user: String): Set<String> {
        val result = mutableSetOf<String>()
        val own = local(owner)
        knownPeers[owner].orEmpty().forEach { (chat, peer) ->
            if(user != owner && user != peer) return@forEach
            val pinned = pins(owner, chat)
            pinned.keys().forEach { keyId ->
                val value = pinned.getString(keyId)
                // For user "bob", a pin of "bob:AB12" yields "AB12".
                if(value.startsWith("$user:"))
                    result.add(value.substring(user.length + 1))
            }
            if(user == owner) {
                val devices = JSONArray(vault.readStrict("crypto.devices.$owner.$chat") ?: "[]")
                for(i in 0 until devices.length()) {
                    val item = devices.getJSONObject(i)
                    // Only this device's entry counts, and only when it matches the current
                    // identity's fingerprint.
                    if(item.getString("id") == own.id &&
                        item.getString("fingerprint") == MessageCrypto.fingerprint(MessageCrypto.publicIdentity(own.secrets)))
                        result.add(item.getString("fingerprint"))
                }
            }
        }
        return result
    }

    private fun runtime(owner: String, token: String): MlsRuntime {
        if(owner in deletedOwners)
            throw GeneralSecurityException("Аккаунт удалён")
        // The first token seen for an owner holds the session. A different token is refused until
        // invalidateSession clears it.
        val active = activeSessions.putIfAbsent(owner, token)
        if(active != null && active != token)
            throw GeneralSecurityException("Вход изменился")
        // An existing runtime is reused only for the same token. Otherwise a new one replaces it.
        val compute = runtimes.compute(owner) { _, current ->
            if(current?.token == token) return@compute current
            val local = local(owner)
            MlsRuntime(
                token,
                MlsDeviceProfile(
                    owner,
                    local.id,
                    local.secrets,
                    database,
                    { path, body -> api.send(path, token, body) },
                    { !deletedOwners.contains(owner) && activeSessions[owner] == token },
                    { peer -> legacyFingerprints(owner, peer) }
                )
            )
        }
        // The compute lambda always returns a runtime, so this never fails.
        return checkNotNull(compute)
    }

    private fun conversation(owner: String, chat: String, peer: String, runtime: MlsRuntime) =
        runtime.conversations.computeIfAbsent(chat) {
            MlsConversation(runtime.profile, database, chat, peer, local(owner).secrets)
        }

    // Key packages are refilled at most once a minute unless forced
    private suspend fun ensurePackages(runtime: MlsRuntime, force: Boolean = false) {
        if(runtime.profile.approved &&
            (force || System.currentTimeMillis() - runtime.packagesAt > 60_000)) {
            runtime.profile.refillPackages()
            runtime.packagesAt = System.currentTimeMillis()
        }
    }

    suspend fun refreshMls(owner: String, token: String) = withContext(Dispatchers.IO) {
        if(!isMlsEnabled(owner)) return@withContext
        val runtime = runtime(owner, token)
        val approved = runtime.profile.approved
        val migration = runtime.profile.refresh()
        // A device request pending for more than ten minutes is started again
        if(migration?.optString("status") == "pending" &&
            migration.optLong("requestedAt") < System.currentTimeMillis()/1000 - 600)
            runtime.profile.initialize()
        // Packages are refilled at once when the device was not approved before this refresh.
        ensurePackages(runtime, !approved)
    }

}
