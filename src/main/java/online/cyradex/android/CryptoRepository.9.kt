package online.cyradex.android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.cyradex.crypto.PrivateIdentity

// This file shows part of the CryptoRepository class: its lifecycle cleanup and the
// small value holders for local identities and per-owner MLS runtimes. The members it uses
// from the other parts of the class are:
//   fun invalidateSession(owner: String)
class CryptoRepository(
    context: Context,
    passcode: CharArray,
    storageSalt: ByteArray? = null,
) {
    private val vault = LocalVault(context, passcode, storageSalt)
    /**
     * The database key is read from the vault, so the vault must be declared before the database.
     */
    private val database = MessageDatabase(context, vault.databaseKey())
    private val identities = mutableMapOf<String, Local>()
    private val registrations = ConcurrentHashMap<String, String>()
    private val runtimes = ConcurrentHashMap<String, MlsRuntime>()
    private val deletedOwners = ConcurrentHashMap.newKeySet<String>()
    private val activeSessions = ConcurrentHashMap<String, String>()
    private val mutex = Mutex()

    /**
     * In-memory sessions and runtimes are dropped before the database closes.
     */
    fun close() {
        activeSessions.clear()
        runtimes.clear()
        database.close()
    }

    suspend fun deleteOwner(owner: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The owner is recorded as deleted before any of its data is removed.
                deletedOwners += owner
                invalidateSession(owner)
                // Holding the owner's conversation gate keeps this deletion from interleaving with
                // other work that takes the same gate.
                MlsConversation.ownerGate(owner).withLock { database.deleteOwner(owner) }
                // Entries keyed by the owner itself, then whole per-owner buckets
                listOf(
                    "crypto.mls.enabled.$owner",
                    "crypto.identity.$owner",
                    "crypto.trust.$owner.",
                    "crypto.peer.$owner.",
                    "crypto.devices.$owner.",
                ).forEach { vault.removePrefix(it) }
                // identities is a plain map, not a concurrent one, so it is changed here under
                // mutex.
                identities.remove(owner)
                registrations.remove(owner)
            }
        }
    }

    private data class Local(val id: String, val secrets: PrivateIdentity)

    internal data class MlsRuntime(
        val token: String,
        val profile: MlsDeviceProfile,
        val conversations: ConcurrentHashMap<String, MlsConversation> = ConcurrentHashMap(),
        var packagesAt: Long = 0L,
    )
}
