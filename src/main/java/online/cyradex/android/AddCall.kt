/*
 * Registers a call with the platform telecom service using the runtime's current state. Inside the
 * call's control scope, it publishes that scope on the runtime, marks telecom as ready and
 * launches the mute and endpoint observers.
 */
package online.cyradex.android

import android.net.Uri

import androidx.annotation.RequiresApi
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallsManager

import kotlinx.coroutines.launch

@RequiresApi(26)
internal suspend fun CallsManager.addCall(
    runtime: CallRuntime,
    id: String,
    incoming: Boolean,
) {
    // Both reads of state.value use !!, so the runtime state must be set before this runs, or it
    // throws.
    val attributes = CallAttributesCompat(
        displayName = runtime.state.value!!.name,
        address = Uri.parse("cyradex:$id"),
        direction = if (incoming) CallAttributesCompat.DIRECTION_INCOMING else CallAttributesCompat.DIRECTION_OUTGOING,
        callType = if (runtime.state.value!!.video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
    )
    addCall(
        attributes,
        onAnswer = {},
        onDisconnect = runtime.disconnectHandler(),
        onSetActive = runtime.setActiveHandler(),
        onSetInactive = runtime.setInactiveHandler(),
    ) {
        // Publishing the scope here ends the polling in awaitControl.
        runtime.control = this
        runtime.telecomReady.complete(true)
        launch { runtime.observeMuted(this@addCall) }
        launch { runtime.observeEndpoints(this@addCall) }
        launch { runtime.observeCurrentEndpoint(this@addCall) }
        // Incoming calls are answered as soon as the call is registered.
        if (incoming) launch { answerCall(runtime) }
    }
}
