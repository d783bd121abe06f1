/*
 * Clears held, turns the microphone back on unless muted, and turns the camera on again only for
 * video calls.
 */
package online.cyradex.android

suspend fun CallRuntime.unhold() {
    update { it.copy(held = false) }
    room?.localParticipant?.setMicrophoneEnabled(state.value?.muted == false)
    if (state.value?.video == true) room?.localParticipant?.setCameraEnabled(true)
}
