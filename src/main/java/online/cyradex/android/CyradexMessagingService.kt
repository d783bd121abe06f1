/*
 * Handles push messages: it stores new push tokens and registers them with the server when a
 * session exists, and turns incoming-call pushes into notifications only after the server confirms
 * the call. Network work runs blocking on the service callback, capped at 8 seconds, with errors
 * swallowed.
 */
package online.cyradex.android

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class CyradexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        LocalVault(this).write("push.token", token)
        val session = LocalVault(this).read("session") ?: return
        // Failures and timeouts are dropped without retry here; the token stays saved in the vault
        // either way.
        runBlocking { withTimeoutOrNull(8_000) { runCatching { Api().request("push/device", "POST", JSONObject().put("token", token), session) } } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "incoming_call") return
        val callId = message.data["callId"] ?: return
        Log.i("CyradexPush", "Incoming call push received")
        // Only accept call ids that are already in canonical UUID form.
        if (runCatching { UUID.fromString(callId).toString() }.getOrNull() != callId) return
        val session = LocalVault(this).read("session") ?: return
        runBlocking {
            withTimeoutOrNull(8_000) {
                runCatching {
                    val call = JSONObject(Api().request("calls/$callId", token = session))
                    val me = JSONObject(LocalVault(this@CyradexMessagingService).read("me") ?: "{}").optString("id")
                    // Elvis binds tighter than &&, so the calleeId fallback, which requires
                    // "ringing" and not "active", applies only when no participants array exists.
                    val ringing = call.getString("id") == callId && call.getString("state") in setOf("ringing", "active") && call.optJSONArray("participants")?.let { participants ->
                        (0 until participants.length()).any { index ->
                            participants.getJSONObject(index).optString("userId") == me && participants.getJSONObject(index).optString("state") == "invited"
                        }
                    } ?: (call.optString("calleeId") == me && call.optString("state") == "ringing")
                    if (ringing) {
                        CallNotifications.incoming(this@CyradexMessagingService, callId)
                        Log.i("CyradexPush", "Incoming call verified and notification requested")
                    }
                }
            }
        }
    }
}
