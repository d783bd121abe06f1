package online.cyradex.android

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/**
 * trySend never suspends; if the channel is full, the signal is dropped.
 */
internal class SignalCollector(
    private val signals: Channel<Unit>,
    private val backoff: Ref.LongRef,
) : FlowCollector<RealtimeUpdates.Hint> {

    override suspend fun emit(hint: RealtimeUpdates.Hint) {
        signals.trySend(Unit)
        // A received hint means the connection works, so the reconnect delay starts over.
        backoff.element = 1000L
    }
}
