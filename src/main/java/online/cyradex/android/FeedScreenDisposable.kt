/*
 * Closes the feed controller when the effect that returned this object is disposed.
 */
package online.cyradex.android

import androidx.compose.runtime.DisposableEffectResult

internal class FeedScreenDisposable(private val feed: FeedController) : DisposableEffectResult {

    override fun dispose() {
        feed.close()
    }
}
