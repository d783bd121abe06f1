// Stand-in for LiveKit's tracks and publications (io.livekit:livekit-android): video tracks carry
// their capture options and renderers, no media.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track {
    enum class Source { CAMERA, SCREEN_SHARE }
}

open class VideoTrack : Track() {
    private val renderers = mutableSetOf<TextureViewRenderer>()
    fun addRenderer(renderer: TextureViewRenderer) { renderers += renderer }
    fun removeRenderer(renderer: TextureViewRenderer) { renderers -= renderer }
}

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30))

class LocalVideoTrack : VideoTrack() {
    var options = LocalVideoTrackOptions()
        private set
    private var frontCamera = true
    fun switchCamera() { frontCamera = !frontCamera }
    fun restartTrack(options: LocalVideoTrackOptions = this.options) { this.options = options }
}

class RemoteVideoTrack : VideoTrack()

class TrackPublication(val track: Track?)
