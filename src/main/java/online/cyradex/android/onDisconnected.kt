package online.cyradex.android

import android.telecom.DisconnectCause

// Ends the call whatever the disconnect cause.
@Suppress("UnusedParameter")
suspend fun CallRuntime.onDisconnected(cause: DisconnectCause) {
    end()
}
