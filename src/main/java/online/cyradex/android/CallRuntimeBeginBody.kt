/*
 * Drives one call until it ends: runBody starts Telecom registration, a realtime loop and a ping
 * loop, which share a conflated signal channel, then polls the call's server state on each signal.
 * Ringing updates the status; active connects media once Telecom is ready and sends a heartbeat;
 * any other state ends the runtime and stops the loop. API and IO failures only change the status,
 * but the body fails once there is no media room and no poll has succeeded for over a minute.
 */
package online.cyradex.android

import android.os.SystemClock
import androidx.core.telecom.CallsManager
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class CallRuntimeBeginBody(
    private val runtime: CallRuntime,
    private val id: String,
    private val manager: CallsManager,
    private val incoming: Boolean,
) {
    suspend fun CoroutineScope.runBody() {
        // Conflated, so a burst of signals collapses into one pending poll instead of queuing.
        val signals = Channel<Unit>(Channel.CONFLATED)
        launch { watchCall(manager, runtime, id, incoming) }
        launch { realtimeLoop(runtime, signals) }
        launch { pingLoop(signals) }
        // Seeds the first tick so the state is polled at once, without waiting for either loop.
        signals.trySend(Unit)
        var lastApiSuccess = SystemClock.elapsedRealtime()
        for (tick in signals) {
            try {
                val raw = runtime.api.request("calls/$id", token = runtime.token())
                val state = JSONObject(raw).getString("state")
                when (state) {
                    "ringing" -> runtime.update { it.copy(status = "Вызов…") }
                    "active" -> {
                        if (runtime.room == null) {
                            // Waits at most 15 seconds; a timeout or a false from watchCall throws
                            // IOException, which the catch below turns into a retry.
                            if (withTimeoutOrNull(15_000) { runtime.telecomReady.await() } != true) throw IOException("Telecom not ready")
                            runtime.connectMedia(id)
                        }
                        runtime.api.request("calls/$id/heartbeat", "POST", JSONObject(), runtime.token())
                    }
                    else -> {
                        runtime.end()
                        break
                    }
                }
                lastApiSuccess = SystemClock.elapsedRealtime()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiFailure) {
                // These statuses propagate and end the body; other API failures are retried on the
                // next tick.
                if (e.status in listOf(401, 403, 404, 409)) throw e
                runtime.update { it.copy(status = "Восстановление связи…") }
            } catch (e: IOException) {
                runtime.update { it.copy(status = "Восстановление связи…") }
            }
            // Give up when there is no media room and the server has been unreachable for over a minute
            check(runtime.room != null || SystemClock.elapsedRealtime() - lastApiSuccess <= 60_000) { "Соединение недоступно" }
        }
    }
}

/**
 * Registers the call with Telecom for as long as it lasts; a refusal resolves telecomReady to false.
 */
internal suspend fun watchCall(manager: CallsManager, runtime: CallRuntime, id: String, incoming: Boolean) {
    try {
        manager.addCall(runtime, id, incoming)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        runtime.telecomReady.complete(false)
    }
}
