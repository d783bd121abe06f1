// Stand-in for LiveKit's ScreenCaptureParams (io.livekit:livekit-android).
package io.livekit.android.room.track.screencapture

import android.content.Intent
import io.livekit.android.room.track.Track

/**
 * Only stores the projection permission result and a stop callback.
 */
class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent, val onStop: (Track) -> Unit = {})
