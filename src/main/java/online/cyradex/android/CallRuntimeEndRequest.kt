/*
 * Posts an end action for the call and wraps the response or thrown failure in a Result.
 */
package online.cyradex.android

import org.json.JSONObject

class CallRuntimeEndRequest(private val runtime: CallRuntime, private val id: String) {
    suspend fun endCall(): Result<String> = runCatching { runtime.api.request("calls/$id/action", "POST", body = JSONObject().put("action", "end"), token = runtime.token()) }
}
