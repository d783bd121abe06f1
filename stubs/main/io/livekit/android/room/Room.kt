// Stand-in for LiveKit's Room (io.livekit:livekit-android): rooms are held in this process and keyed
// by the ticket's URL, so two Rooms on one call see each other join, publish video and leave.
// RTC stats are empty.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow

class RTCStats(val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class Room internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant(this)
    private val remote = linkedMapOf<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = synchronized(calls) { remote.toMap() }
    private var url: String? = null

    suspend fun connect(url: String, token: String): Unit = synchronized(calls) {
        check(this.url == null) { "already connected" }
        localParticipant.identity = token
        val others = calls.getOrPut(url) { mutableListOf() }
        // Participants already there are listed at once, as in a join response; they see a new one.
        for (other in others) { joined(other, announce = false); other.joined(this, announce = true) }
        others += this
        this.url = url
    }

    fun disconnect(): Unit = synchronized(calls) {
        val url = url ?: return@synchronized
        this.url = null
        val others = calls.getValue(url).apply { remove(this@Room) }
        if (others.isEmpty()) calls -= url
        for (other in others) other.left(localParticipant.identity)
        remote.clear()
        flow.tryEmit(RoomEvent.Disconnected(this))
    }

    fun release() = Unit

    @Suppress("UNUSED_PARAMETER")
    fun initVideoRenderer(renderer: TextureViewRenderer) = Unit

    fun getPublisherRTCStats(callback: (RTCStatsReport) -> Unit) = callback(RTCStatsReport(emptyMap()))

    fun getSubscriberRTCStats(callback: (RTCStatsReport) -> Unit) = callback(RTCStatsReport(emptyMap()))

    /** Called by the local participant: the other rooms of the call subscribe to, or drop, its video. */
    internal fun published(source: Track.Source, enabled: Boolean): Unit = synchronized(calls) {
        val url = url ?: return@synchronized
        for (other in calls.getValue(url)) if (other !== this) other.remote[localParticipant.identity]?.let { peer ->
            if (enabled) other.subscribe(peer, source) else peer.publications -= source
        }
    }

    private fun joined(other: Room, announce: Boolean) {
        val peer = RemoteParticipant(other.localParticipant.identity)
        remote[peer.identity] = peer
        if (announce) flow.tryEmit(RoomEvent.ParticipantConnected(this, peer))
        for (source in other.localParticipant.publications.keys) subscribe(peer, source)
    }

    private fun subscribe(peer: RemoteParticipant, source: Track.Source) {
        val track = RemoteVideoTrack()
        peer.publications[source] = TrackPublication(track)
        flow.tryEmit(RoomEvent.TrackSubscribed(this, track, peer))
    }

    private fun left(identity: String) {
        val peer = remote.remove(identity) ?: return
        flow.tryEmit(RoomEvent.ParticipantDisconnected(this, peer))
    }

    private companion object {
        val calls = mutableMapOf<String, MutableList<Room>>()
    }
}
