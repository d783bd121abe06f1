package online.cyradex.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ChatList(chats: List<RemoteChat>, selectedId: MutableState<String?>, vm: CyradexViewModel, query: MutableState<String>) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(chats, key = { it.id }) { chat ->
            ListItem(
                headlineContent = { Text("@${chat.username}", fontWeight = if (chat.unread > 0) FontWeight.Bold else FontWeight.Normal) },
                supportingContent = vm.chatPreviews[chat.id]?.let { preview -> { Text(preview, maxLines = 1) } },
                trailingContent = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (chat.unread > 0) Badge { Text("${chat.unread}") }
                        IconButton({ vm.togglePin(chat.id) }, enabled = !vm.busy) {
                            AppMark(
                                Mark.PIN, if (chat.pinned) "Открепить" else "Закрепить",
                                tint = if (chat.pinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                },
                modifier = Modifier.clickable { selectedId.value = chat.id },
            )
        }
        if (chats.isEmpty()) item {
            Text(
                if (query.value.isBlank()) "Пока нет разговоров" else "Ничего не найдено",
                Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun RealConversation(chat: RemoteChat, vm: CyradexViewModel) {
    val context = LocalContext.current
    val permission = rememberCallPermissions()
    val saved = remember { vm.scrollPosition(chat.id) }
    val state = rememberLazyListState(saved?.first ?: 0, saved?.second ?: 0)
    val draft = remember { mutableStateOf(vm.draft(chat.id)) }
    var codes by remember { mutableStateOf(false) }
    DisposableEffect(chat.id) {
        vm.openConversation(chat.id)
        ConversationDisposable(vm, chat, state, draft)
    }
    val messages = vm.conversationMessages(chat.id)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (vm.verificationDevices.isNotEmpty()) TextButton({ codes = true }) { Text("Коды") }
            Spacer(Modifier.weight(1f))
            if (vm.callsEnabled) {
                TextButton({ permission(false) { CallRuntime.get(context).launch(chat, false) } }) { Text("Аудиозвонок") }
                TextButton({ permission(true) { CallRuntime.get(context).launch(chat, true) } }) { Text("Видеозвонок") }
            }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state) {
            item { with(RealConversationHeader(vm)) { Content() } }
            items(
                messages.size,
                key = ItemKeyAt({ (it as ChatMessage).id }, messages),
                contentType = ContentTypeAt({ "message" }, messages),
            ) { index ->
                val message = messages[index]
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start) {
                    Surface(
                        Modifier.widthIn(max = 300.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = if (message.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) { ChatMessageContent(message, vm, chat).Content() }
                }
            }
        }
        // While recording, only the microphone stays, so it keeps its gesture and stops the recording.
        VoiceComposer(chat.id, vm) { microphone, recording ->
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (!recording) OutlinedTextField(
                    draft.value, { draft.value = it }, Modifier.weight(1f),
                    placeholder = { Text("Сообщение") }, shape = RoundedCornerShape(24.dp), maxLines = 5,
                ) else Spacer(Modifier.weight(1f))
                if (vm.voiceEnabled) microphone()
                if (!recording) IconButton({ vm.sendMessage(chat.id, draft.value.trim()) { draft.value = "" } }, enabled = draft.value.isNotBlank() && !vm.busy) {
                    AppMark(Mark.SEND, "Отправить", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
    if (codes && vm.verificationDevices.isNotEmpty()) AlertDialog(
        onDismissRequest = { codes = false },
        title = { Text("Коды устройств") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Сравните коды с собеседником при встрече или по звонку.")
                Text("Ваш код", fontWeight = FontWeight.Bold)
                Text(vm.ownFingerprint, fontFamily = FontFamily.Monospace)
                Text("@${chat.username}", fontWeight = FontWeight.Bold)
                vm.verificationDevices.forEach { Text(it.fingerprint.chunked(4).joinToString(" "), fontFamily = FontFamily.Monospace) }
            }
        },
        confirmButton = { TextButton({ vm.confirmDevices(chat.id); codes = false }, enabled = !vm.busy) { Text("Коды совпадают") } },
        dismissButton = { TextButton({ codes = false }) { Text("Позже") } },
    )
}
