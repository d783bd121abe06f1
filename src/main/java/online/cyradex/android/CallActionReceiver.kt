/*
 * Handles reject and end taps from call notifications. It reads the call id and action, then does
 * the work on a background coroutine that goAsync keeps alive. Finally it removes the notification
 * posted under the id's hash code.
 */
package online.cyradex.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("callId") ?: return
        val action = intent.getStringExtra("action") ?: return
        // Any other action value is ignored.
        if (action !in listOf("reject", "end")) return
        // Exceptions are swallowed, and finish() in the finally block releases the broadcast even
        // when the work fails.
        val pending = goAsync(); CoroutineScope(SupervisorJob()+Dispatchers.IO).launch { try {
            if (action=="end") CallRuntime.get(context).end()
            else LocalVault(context).read("session")?.let { Api().request("calls/$id/action","POST",JSONObject().put("action",action),it) }
            // The id.hashCode() matches the one CallNotifications posts under. This cancel runs
            // even when no session was stored and no request was sent, but it is skipped if an
            // earlier step throws.
            context.getSystemService(NotificationManager::class.java)!!.cancel(id.hashCode())
        } catch(_:Exception){} finally{pending.finish()} }
    }
}
