/*
 * Builds the top bar title from the open chat or, when none is open, from the current screen. With
 * a chat it shows the avatar, the name on one line and a subtitle; otherwise it shows a large
 * heading. It reads the passed states while composing, so changing them redraws the title.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DemoCyradexTitleContent(
    private val chat: PreviewChat?,
    private val archive: MutableState<Boolean>,
    private val screen: MutableState<String>,
) {
    @Composable
operator fun invoke() {
        if (chat != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(chat, Modifier.size(38.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The name is capped at one line with an ellipsis, so a long name cannot push
                    // the subtitle out of the fixed-height bar.
                    Text(chat.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // Only the chat with id 0 gets the "only for you" subtitle; every other id
                    // gets the sample-conversation label.
                    Text(if (chat.id == 0) "Только для вас" else "Пример переписки", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The archive flag overrides the screen name, so while archive is true the heading
                // shows the archive label whatever screen holds.
                Text(if (archive.value) "Архив" else screen.value, fontSize = 27.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.secondaryContainer) {}
            }
        }
    }
}
