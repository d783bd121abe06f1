/*
 * Copies each current call endpoint the call control scope emits into currentEndpoint.
 */
package online.cyradex.android

import androidx.core.telecom.CallControlScope

suspend fun CallRuntime.observeCurrentEndpoint(callControlScope: CallControlScope) {
    callControlScope.currentCallEndpoint.collect { currentEndpoint.value = it }
}
