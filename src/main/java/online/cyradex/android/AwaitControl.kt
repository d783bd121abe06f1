/*
 * Suspends, polling every 50 ms, until addCall publishes the control scope.
 */
package online.cyradex.android

import kotlinx.coroutines.delay

internal suspend fun CallRuntime.awaitControl(): Boolean {
    while (control == null) delay(50)
    return true
}
