// Stand-in for LiveKit's room events (io.livekit:livekit-android): the events the app reacts to.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.Flow

class EventListenable<T>(val events: Flow<T>)

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    /**
     * Unlike LiveKit's Disconnected, this stub event carries no error or disconnect reason.
     */
    class Disconnected(room: Room) : RoomEvent(room)
}
