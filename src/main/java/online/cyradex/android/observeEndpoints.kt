/*
 * Copies each list of available endpoints the call control scope emits into endpoints.
 */
package online.cyradex.android

import androidx.core.telecom.CallControlScope

suspend fun CallRuntime.observeEndpoints(callControlScope: CallControlScope) {
    callControlScope.availableEndpoints.collect { endpoints.value = it }
}
