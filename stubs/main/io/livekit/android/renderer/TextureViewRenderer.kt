// Stand-in for LiveKit's TextureViewRenderer (io.livekit:livekit-android): a plain View, no frames.
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {
    fun release() = Unit
}
