// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which cannot run on a JVM host:
// only the members the app calls. Rooms live in this process (see room/Room.kt).
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults

data class AudioOptions(val audioHandler: NoAudioHandler? = null, val bypassVoiceProcessing: Boolean = false)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

object LiveKit {
    @Suppress("UNUSED_PARAMETER")
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room = Room()
}
