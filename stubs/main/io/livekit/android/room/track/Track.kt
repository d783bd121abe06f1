// Stand-in for LiveKit's tracks and publications (io.livekit:livekit-android): video tracks carry
// their capture options; no camera or frames on a JVM host.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track {
    enum class Source { CAMERA, SCREEN_SHARE }
}

open class VideoTrack : Track() {
    @Suppress("UNUSED_PARAMETER")
    fun addRenderer(renderer: TextureViewRenderer) = Unit
    @Suppress("UNUSED_PARAMETER")
    fun removeRenderer(renderer: TextureViewRenderer) = Unit
}

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30))

class LocalVideoTrack : VideoTrack() {
    var options = LocalVideoTrackOptions()
        private set
    fun switchCamera() = Unit
    fun restartTrack(options: LocalVideoTrackOptions = this.options) { this.options = options }
}

class RemoteVideoTrack : VideoTrack()

class TrackPublication(val track: Track?)
