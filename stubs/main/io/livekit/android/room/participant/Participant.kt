// Stand-in for LiveKit's participants (io.livekit:livekit-android): toggles report success and
// publish video tracks to the other rooms of the same call.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

data class AudioTrackPublishDefaults(val audioBitrate: Int? = 20_000, val dtx: Boolean = true, val red: Boolean = true)

open class Participant(identity: String) {
    var identity = identity
        internal set
    internal val publications = mutableMapOf<Track.Source, TrackPublication>()
    val videoTrackPublications: List<Pair<TrackPublication, Track?>> get() = publications.values.map { it to it.track }
    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant(identity: String) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant("") {
    /**
     * Always returns true and touches no track here, whereas LiveKit really switches the
     * microphone.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = true

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = publish(Track.Source.CAMERA, enabled)

    /**
     * Ignores params, which LiveKit uses to capture the screen.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun setScreenShareEnabled(enabled: Boolean, params: ScreenCaptureParams? = null): Boolean = publish(Track.Source.SCREEN_SHARE, enabled)

    private fun publish(source: Track.Source, enabled: Boolean): Boolean {
        if (enabled == (source in publications)) return true
        if (enabled) publications[source] = TrackPublication(LocalVideoTrack()) else publications -= source
        room.published(source, enabled)
        return true
    }
}
