/*
 * Suspends while passing each LiveKit room event to this runtime's collector.
 */
package online.cyradex.android

import io.livekit.android.room.Room

internal suspend fun CallRuntime.connectMediaEvents(media: Room) =
    media.events.events.collect(connectMediaCollector(this, media))
