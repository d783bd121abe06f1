package online.cyradex.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.realtimeLoop(
    runtime: CallRuntime,
    signals: Channel<Unit>,
) {
    // Shared with the collector, which resets it whenever a hint arrives.
    val backoff = Ref.LongRef().apply { element = 1000L }

    while (isActive) {
        try {
            RealtimeUpdates.events(runtime.token())
                .collect(SignalCollector(signals, backoff))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the loop stops; any other failure leads to a reconnect.
            throw error
        } catch (_: Exception) {
        }

        // Reconnect with exponential backoff, capped at 30 seconds.
        delay(backoff.element)
        // Without hints, waits run 1, 2, 4, 8, 16 seconds, then stay at 30.
        backoff.element = (backoff.element * 2).coerceAtMost(30000L)
    }
}
