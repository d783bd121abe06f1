/*
 * Runs one MLS operation through the native library and stores its outcome, one call at a time per
 * owner and device across all instances. The sealed state and subject identity go into a copy of
 * the request. The output must echo the same identity, and the new state is then written with the
 * caller's changes in one commitMls call. An optional gate mutex wraps only the commit.
 */
package online.cyradex.android

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MlsClient(
    private val database: MessageDatabase,
    private val owner: String,
    private val device: String,
    private val fingerprint: String,
    private val active: () -> Boolean = { true }
) {
    private val stateName = "mls-state/$device"

    // One lock per owner and device, shared by all clients of that pair
    private val lock = locks.computeIfAbsent("$owner/$device") { Mutex() }

    // Wraps a plain records map built from the result into MlsDatabaseChanges, with no messages or
    // removals.
    suspend fun run(
        request: JSONObject,
        records: (JSONObject) -> Map<String, String> = { emptyMap() }
    ): JSONObject = runWithChanges(request) { result -> MlsDatabaseChanges(records(result)) }

    suspend fun runWithChanges(
        request: JSONObject,
        recordsGate: Mutex? = null,
        changes: (JSONObject) -> MlsDatabaseChanges
    ): JSONObject = withContext(Dispatchers.IO) {
        lock.withLock {
            // This is checked here and again in commit, since the session can change while the
            // native call runs.
            if (!active()) throw CancellationException("Session changed")
            val current = database.sealedRecord(owner, stateName)
            // Only an init operation may run before any state has been stored.
            if (current == null && request.getString("op") != "init") {
                throw MlsProtocolException("identity_not_initialized")
            }
            // Works on a copy, so the puts leave the caller's request object unchanged.
            val operationRequest = JSONObject(request.toString()).put(
                "subject",
                JSONObject()
                    .put("userId", owner)
                    .put("deviceId", device)
                    .put("fingerprint", fingerprint)
            )
            val input = operationRequest
                .put("state", if (current == null) JSONObject.NULL else JSONObject(current))
                .toString()
            val output = JSONObject(MlsNative.execute(input))
            val state = output.getJSONObject("state")
            val subject = state.getJSONObject("subject")
            if (
                subject.getString("userId") != owner ||
                subject.getString("deviceId") != device ||
                subject.getString("fingerprint") != fingerprint
            ) {
                throw MlsProtocolException("identity_mismatch")
            }
            // On a native error the result is empty and the changes callback is skipped. The new
            // state is still committed before MlsProtocolException is thrown.
            val error = if (output.isNull("error")) null else output.getString("error")
            val result = if (error == null) output.getJSONObject("result") else JSONObject()
            fun commit(): JSONObject {
                if (!active()) throw CancellationException("Session changed")
                val mlsChanges = try {
                    (if (error == null) changes(result) else MlsDatabaseChanges()).also {
                        // The state record is written only by this method, so caller changes may
                        // neither set nor remove it.
                        require(stateName !in it.records && stateName !in it.removeRecords)
                    }
                } catch (e: Exception) {
                    // The native state has already advanced, so persist it even when the changes fail
                    if (active()) {
                        database.saveSealedRecords(owner, mapOf(stateName to state.toString()))
                    }
                    throw e
                }
                database.commitMls(
                    owner,
                    mlsChanges.copy(records = mlsChanges.records + (stateName to state.toString()))
                )
                return if (error == null) result else throw MlsProtocolException(error)
            }
            // The gate is always acquired while the per-device lock is already held.
            if (recordsGate == null) commit() else recordsGate.withLock { commit() }
        }
    }

    companion object {
        /**
         * Entries are never removed, so each owner/device pair keeps its Mutex for the life of the
         * process.
         */
        private val locks = ConcurrentHashMap<String, Mutex>()
    }
}
