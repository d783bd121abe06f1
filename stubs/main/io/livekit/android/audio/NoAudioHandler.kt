// Stand-in for LiveKit's NoAudioHandler (io.livekit:livekit-android): no audio focus handling.
package io.livekit.android.audio

class NoAudioHandler
