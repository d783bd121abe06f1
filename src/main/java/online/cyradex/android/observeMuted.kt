/*
 * Copies each mute change from the call control scope into state and the microphone.
 */
package online.cyradex.android

import androidx.core.telecom.CallControlScope

suspend fun CallRuntime.observeMuted(callControlScope: CallControlScope) {
    callControlScope.isMuted.collect { muted ->
        update { it.copy(muted = muted) }
        // A held call or a null state keeps the microphone off.
        room?.localParticipant?.setMicrophoneEnabled(!muted && state.value?.held == false)
    }
}
