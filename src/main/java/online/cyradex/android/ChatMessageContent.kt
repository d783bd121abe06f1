/*
 * Renders one chat message as a padded column holding either a voice player or the raw text, then
 * an end-aligned status line built from the message and the chat's peer read position.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatMessageContent(
    private val message: ChatMessage,
    private val vm: CyradexViewModel,
    private val chat: RemoteChat
) {
    @Composable
    fun Content() {
        Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(7.dp),horizontalAlignment=Alignment.Start){
        // Voice clips are only played when they belong to this chat; otherwise the raw text is shown.
        val voice=VoiceClip.parse(message.text)?.takeIf{it.chat==chat.id}
        if(voice!=null){VoicePlayer(voice,vm)}else{Text(message.text)}
        // Pending messages show a waiting label and others show HH:mm. Own messages add ✓✓ once
        // seq ≤ peerReadSeq (seq 5 with peerReadSeq 7 gives ✓✓) and otherwise ✓, which includes a
        // null seq.
        Text(if(message.pending)"Ожидает отправки" else "${SimpleDateFormat("HH:mm",Locale.getDefault()).format(Date(message.createdAt))}${if(message.mine&&message.seq!=null&&message.seq<=chat.peerReadSeq)" ✓✓" else if(message.mine)" ✓" else ""}",modifier=Modifier.align(Alignment.End),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.labelSmall)
        }
    }
}
