package online.cyradex.android

/** A device session; [current] marks the session of this device. */
data class RemoteSession(
    val id: String,
    val deviceName: String,
    val current: Boolean,
)
