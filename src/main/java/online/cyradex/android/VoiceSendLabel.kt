/*
 * Fills a row with a text label followed by a send mark. The text reads as a retry once the clip's
 * sendRequested flag is set, and as a plain send otherwise.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class VoiceSendLabel(private val clip: VoiceClip) {
    /**
     * As a RowScope extension, this can only be invoked inside a row scope.
     */
    @Composable operator fun RowScope.invoke() {
        Text(text = if (clip.sendRequested) "Повторить" else "Отправить", fontWeight = FontWeight.SemiBold)
        // A fixed 8 dp gap separates the text from the 19 dp mark, which is tinted onPrimary.
        Spacer(Modifier.width(8.dp))
        AppMark(Mark.SEND, "Отправить голосовое", Modifier.size(19.dp), MaterialTheme.colorScheme.onPrimary)
    }
}
