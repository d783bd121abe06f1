package online.cyradex.android

import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.cyradex.crypto.MessageCrypto
import org.json.JSONObject

class CryptoRepository(
    internal val api: Api,
    private val vault: LocalVault
) {
    private val mutex = Mutex()
    private val registrations = ConcurrentHashMap<String, String>()
    private val activeSessions = ConcurrentHashMap<String, String>()

    // Registers this device's identity for the owner once per token and checks
    // that the server echoes back the same device, user and fingerprint.
    private suspend fun register(owner: String, token: String) {
        // Skips only when this exact token already passed registration; a new token registers
        // again.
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
        // Cached only after the server's echo matched, so a thrown mismatch leaves the next call
        // to retry.
        registrations[owner] = token
    }

    suspend fun connect(
        owner: String,
        token: String,
        mlsAvailable: Boolean = false,
        chats: List<RemoteChat> = emptyList()
    ): Unit = withContext(Dispatchers.IO) {
        // The mutex serializes connect and validateDevices, so register's check-then-store on
        // registrations is not interleaved.
        mutex.withLock {
            // Peers are bound before the MLS check, so they stay bound even when the 503 is
            // thrown.
            chats.forEach { bindPeer(owner, it.id, it.peerId) }
            if (isMlsEnabled(owner) && !mlsAvailable) {
                throw ApiFailure(
                    503,
                    "Сервер временно не поддерживает MLS. Ключи сохранены",
                    "mls_server_required"
                )
            }
            if (mlsAvailable && !isMlsEnabled(owner)) {
                local(owner)
                vault.writeDurable("crypto.mls.enabled.$owner", "true")
                // Dropping the cached registration makes the register call below run again, now
                // sending clientVersion 3, even if this token was already registered.
                registrations.remove(owner)
            }
            // Recorded before register, so it holds this token even if registration then fails.
            activeSessions[owner] = token
            register(owner, token)
            if (isMlsEnabled(owner)) {
                val runtime = runtime(owner, token)
                runtime.profile.initialize()
                ensurePackages(runtime, force = true)
            }
        }
    }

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

}
