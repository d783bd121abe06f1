/*
 * Sends a signal every 15 seconds until cancelled; trySend never suspends, so a full channel drops
 * the signal.
 */
package online.cyradex.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.pingLoop(signals: Channel<Unit>) {
    while (isActive) {
        delay(15000L)
        signals.trySend(Unit)
    }
}
