// Stand-in for the device's Telecom service, which Robolectric lacks: TelecomManager.addCall and the
// CallControl it hands back, so that core-telecom gives the app a working CallControlScope.
// Registered for every run in robolectric.properties.
package online.cyradex.android

import android.os.Bundle
import android.os.OutcomeReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(TelecomManager::class)
class ShadowTelecomService : ShadowTelecomManager() {
    /**
     * Every call is accepted at once, with a CallControl whose server interface is null, and two
     * fixed routes are reported, earpiece first. The platform can refuse a call with a
     * CallException and reports the device's real routes.
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun addCall(attributes: CallAttributes, executor: Executor, control: OutcomeReceiver<CallControl, CallException>, handshakes: CallControlCallback, events: CallEventCallback) {
        val id = UUID.randomUUID().toString()
        calls[id] = events
        executor.execute {
            control.onResult(ReflectionHelpers.callConstructor(CallControl::class.java, ClassParameter.from(String::class.java, id), ClassParameter.from(ICallControl::class.java, null)))
            events.onAvailableCallEndpointsChanged(ROUTES)
            events.onCallEndpointChanged(ROUTES[0])
            events.onMuteStateChanged(false)
        }
    }

    companion object {
        val ROUTES = listOf(CallEndpoint("Телефон", CallEndpoint.TYPE_EARPIECE), CallEndpoint("Динамик", CallEndpoint.TYPE_SPEAKER))
        /** Calls the platform holds, by id: added and not yet disconnected. */
        val calls = ConcurrentHashMap<String, CallEventCallback>()
    }
}

@Implements(CallControl::class)
class ShadowCallControl {
    @RealObject private lateinit var real: CallControl

    private fun done(executor: Executor, receiver: OutcomeReceiver<Void, CallException>) = executor.execute { receiver.onResult(null) }

    @Implementation protected fun setActive(executor: Executor, receiver: OutcomeReceiver<Void, CallException>) = done(executor, receiver)

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun answer(videoState: Int, executor: Executor, receiver: OutcomeReceiver<Void, CallException>) = done(executor, receiver)

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun disconnect(cause: DisconnectCause, executor: Executor, receiver: OutcomeReceiver<Void, CallException>) {
        ShadowTelecomService.calls.remove(real.callId.toString())
        done(executor, receiver)
    }

    @Implementation
    protected fun requestCallEndpointChange(endpoint: CallEndpoint, executor: Executor, receiver: OutcomeReceiver<Void, CallException>) {
        done(executor, receiver)
        ShadowTelecomService.calls[real.callId.toString()]?.onCallEndpointChanged(endpoint)
    }

    /**
     * Drops the event, whereas the platform passes it on to the call.
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun sendEvent(event: String, extras: Bundle) = Unit
}
