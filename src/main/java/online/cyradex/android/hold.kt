/*
 * Marks the call held, then disables the local microphone and camera.
 */
package online.cyradex.android

suspend fun CallRuntime.hold() {
    update { it.copy(held = true) }
    room?.localParticipant?.setMicrophoneEnabled(false)
    room?.localParticipant?.setCameraEnabled(false)
}
