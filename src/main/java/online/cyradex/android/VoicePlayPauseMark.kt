/*
 * Shows a play mark labelled for resuming recording while the shared paused flag is true,
 * otherwise a pause mark, tinted with the theme's primary colour.
 */
package online.cyradex.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VoicePlayPauseMark(private val pausedState: MutableState<Boolean>) {
    @Composable operator fun invoke() {
        // Both arguments read the same flag, so the mark and its label always switch together.
        AppMark(
            if (pausedState.value) { Mark.PLAY } else { Mark.PAUSE },
            if (pausedState.value) { "Продолжить запись" } else { "Пауза записи" },
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
