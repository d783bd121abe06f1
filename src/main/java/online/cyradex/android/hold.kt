package online.cyradex.android

// hold()
suspend fun CallRuntime.hold() {
    // Set held first so observeMuted keeps the microphone off during hold.
    update { it.copy(held = true) }
    room?.localParticipant?.setMicrophoneEnabled(false)
    room?.localParticipant?.setCameraEnabled(false)
}
