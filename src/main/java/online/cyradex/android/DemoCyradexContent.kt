/*
 * Renders the whole preview app on one screen. DemoCyradex keeps all navigation and UI state in
 * MutableState holders and reads the theme and the selected chat from PreviewModel and
 * previewChats. It builds a Scaffold whose top bar, bottom navigation and snackbar host follow
 * that state, and hands the body to DemoCyradexContent. DemoCyradexContent gets the same holders
 * and picks the conversation, settings, Spaces or the filtered chat list. Children change the view
 * only by writing to those holders: setting selected.value to an id recomposes the host, which
 * finds the chat and switches the bar, navigation and body together.
 */
package online.cyradex.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state holders created in DemoCyradex and reads or writes them directly. A new instance
 * is built each time the Scaffold body recomposes, then invoked with the Scaffold's inner padding.
 */
private class DemoCyradexContent(
    private val chat: PreviewChat?,
    private val messageQuery: MutableState<String>,
    private val vm: PreviewModel,
    private val dark: Boolean,
    private val scope: CoroutineScope,
    private val selected: MutableState<Int?>,
    private val onExit: () -> Unit,
    private val query: MutableState<String>,
    private val folder: MutableState<String>,
    private val archive: MutableState<Boolean>,
    private val chatSearch: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val screen: MutableState<String>,
    private val profile: MutableState<Boolean>,
    private val appearance: MutableState<Boolean>,
    private val chatMenu: MutableState<PreviewChat?>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An open chat takes priority over the screen tab, so settings and Spaces are
            // reachable only while selected points to no chat.
            if (chat != null) {
                // The message search field appears only after the top bar's search action sets
                // chatSearch. Its text, messageQuery, is passed to PreviewConversation.
                if (chatSearch.value) {
                    OutlinedTextField(
                        value = messageQuery.value,
                        onValueChange = { messageQuery.value = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        placeholder = { Text("Поиск по сообщениям") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                    )
                }
                // The remembered reference stays bound to the instance from the first composition
                // that created it. This works because scope and snack are remembered in
                // DemoCyradex and stay the same objects across recompositions.
                val onSend = remember(scope) { ::showSnack }
                PreviewConversation(chat, vm, dark, messageQuery.value, onSend)
            } else if (screen.value == "Настройки") {
                // The settings callbacks open the profile dialog, open the appearance dialog,
                // select chat id 0 (the notes chat), and leave the preview through onExit.
                PreviewSettings(
                    vm,
                    dark,
                    { profile.value = true },
                    { appearance.value = true },
                    { selected.value = 0 },
                    onExit,
                )
            } else if (screen.value == "Spaces") {
                SpacePreview()
            } else {
                // Chat list search. The clear icon is built only while the query is non-empty.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    placeholder = { Text("Поиск") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.value.isNotEmpty()) {
                            // Resetting to an empty string makes every name match, because
                            // contains("") is true, and brings the Archive row back.
                            IconButton(onClick = { query.value = "" }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
                // Folder chips are hidden inside the archive. The filter below also ignores the
                // folder there, so the chosen folder is kept but has no effect until the archive
                // is left.
                if (!archive.value) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // These labels are the exact strings the filter compares. "Все" disables
                        // folder filtering, and any label other than "Личные" or "Работа" falls
                        // through to the unread check.
                        items(listOf("Все", "Личные", "Работа", "Непрочитанные")) { name ->
                            FilterChip(
                                selected = folder.value == name,
                                onClick = { folder.value = name },
                                label = { Text(name) },
                            )
                        }
                    }
                }
                // Chats of the current list (archive or main) that match the folder and the search text;
                // the notes chat (id 0) also matches by the text of its notes.
                val visible = previewChats.filter { item ->
                    (item.id in vm.archived) == archive.value &&
                        (
                            folder.value == "Все" || archive.value || when (folder.value) {
                                "Личные" -> !item.work
                                "Работа" -> item.work
                                else -> item.id in vm.unread
                            }
                            ) &&
                        (
                            item.name.contains(query.value, ignoreCase = true) ||
                                item.preview.contains(query.value, ignoreCase = true) ||
                                (item.id == 0 && vm.notes.any { it.text.contains(query.value, ignoreCase = true) })
                            )
                }.sortedWith(
                    compareByDescending<PreviewChat> { it.id == 0 }.thenByDescending { it.id in vm.unread },
                )
                // weight(1f) gives the list the height left after the search field and chips. The
                // 90dp bottom padding leaves empty space after the last row.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 90.dp),
                ) {
                    // visible arrives with the notes chat first, then unread chats. sortedWith is
                    // stable, so with ids 3 (unread), 0 and 5 in that order the result is 0, 3, 5,
                    // and chats inside each group keep their previewChats order.
                    chatListContent(visible, archive, query, folder, vm, selected, chatSearch, messageQuery, chatMenu)
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
    private fun LazyListScope.chatListContent(
        visible: List<PreviewChat>,
        archive: MutableState<Boolean>,
        query: MutableState<String>,
        folder: MutableState<String>,
        vm: PreviewModel,
        selected: MutableState<Int?>,
        chatSearch: MutableState<Boolean>,
        messageQuery: MutableState<String>,
        chatMenu: MutableState<PreviewChat?>,
    ) {
        // The Archive entry shows only in the main list with no search text and the "Все" folder.
        // Its count is the size of vm.archived, not of any filtered list.
        if (!archive.value && query.value.length == 0 && folder.value == "Все") {
            item {
                ListItem(
                    headlineContent = { Text("Архив") },
                    supportingContent = { Text("${vm.archived.size}") },
                    modifier = Modifier.clickable { archive.value = true },
                )
            }
        }
        // Rows are keyed by chat id, so ids in visible must be unique. Opening a chat also closes
        // message search and clears its text, so the new conversation starts unfiltered. A long
        // press puts the chat in chatMenu, which the host shows as a dialog.
        items(visible, key = { it.id }) { item ->
            ListItem(
                headlineContent = {
                    Text(
                        item.name,
                        fontWeight = if (item.id in vm.unread) FontWeight.Bold else FontWeight.Normal,
                    )
                },
                supportingContent = { Text(item.preview, maxLines = 1) },
                modifier = Modifier.combinedClickable(
                    onClick = {
                        selected.value = item.id
                        chatSearch.value = false
                        messageQuery.value = ""
                    },
                    onLongClick = { chatMenu.value = item },
                ),
            )
        }
        // The empty message depends only on the archive flag. In the main list the Archive row can
        // still sit above "Ничего не найдено".
        if (visible.isEmpty()) {
            item {
                Text(
                    if (archive.value) "Архив пуст" else "Ничего не найдено",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    /**
     * showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine. The scope
     * comes from rememberCoroutineScope and is cancelled when DemoCyradex leaves composition.
     */
    private fun showSnack(text: String) {
        scope.launch {
            snack.showSnackbar(text)
        }
    }
}

// The demo host: preview chats, notes, Spaces and settings over PreviewModel, with no server.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DemoCyradex(systemDark: Boolean, onExit: () -> Unit) {
    // viewModel() returns the model scoped to the current ViewModelStoreOwner, so chats, notes and
    // theme survive configuration changes.
    val vm: PreviewModel = viewModel()
    // A null selection means no chat is open. This and the other rememberSaveable holders survive
    // activity recreation.
    val selected = rememberSaveable { mutableStateOf<Int?>(null) }
    val messageQuery = rememberSaveable { mutableStateOf("") }
    val query = rememberSaveable { mutableStateOf("") }
    val folder = rememberSaveable { mutableStateOf("Все") }
    val archive = rememberSaveable { mutableStateOf(false) }
    val chatSearch = rememberSaveable { mutableStateOf(false) }
    val screen = rememberSaveable { mutableStateOf("Чаты") }
    // Dialog flags and the chat menu use plain remember, so any open dialog is closed after
    // recreation.
    val profile = remember { mutableStateOf(false) }
    val appearance = remember { mutableStateOf(false) }
    val chatMenu = remember { mutableStateOf<PreviewChat?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Only "dark" and "light" override the system setting. Any other theme value, including an
    // unset one, follows systemDark.
    val dark = when (vm.theme) { "dark" -> true; "light" -> false; else -> systemDark }
    // chat is null when nothing is selected or the id matches no preview chat, and both cases fall
    // back to the tab screens.
    val chat = previewChats.find { it.id == selected.value }
    MaterialTheme(cyradexColors(dark)) {
        // The search action exists only inside a chat. Each toggle also clears messageQuery, so
        // reopening search starts empty.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { DemoCyradexTitleContent(chat, archive, screen)() },
                    navigationIcon = { DemoCyradexNavigationContent(chat, selected, chatSearch, messageQuery, archive)() },
                    actions = {
                        if (chat != null) IconButton(onClick = { chatSearch.value = !chatSearch.value; messageQuery.value = "" }) {
                            AppMark(Mark.SEARCH, "Поиск по сообщениям")
                        }
                    },
                )
            },
            bottomBar = {
                if (chat == null) NavigationBar {
                    // The bottom bar shows only when no chat is open. Choosing a tab also clears
                    // archive, so going back to "Чаты" from Spaces while the archive was open
                    // lands on the main list.
                    listOf("Чаты" to Mark.CHAT, "Spaces" to Mark.SPACE, "Настройки" to Mark.SETTINGS).forEach { (name, mark) ->
                        NavigationBarItem(
                            selected = screen.value == name,
                            onClick = { screen.value = name; archive.value = false },
                            icon = { AppMark(mark, null) },
                            label = { Text(name) },
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snack) },
        ) { padding ->
            DemoCyradexContent(chat, messageQuery, vm, dark, scope, selected, onExit, query, folder, archive, chatSearch, snack, screen, profile, appearance, chatMenu)(padding)
        }
        // Dialogs are drawn after the Scaffold while their state is set. Each dismiss callback
        // resets only its own holder, and the chat menu closes by setting chatMenu back to null.
        if (profile.value) ProfileDialog(vm) { profile.value = false }
        if (appearance.value) AppearanceDialog(vm) { appearance.value = false }
        chatMenu.value?.let { ChatMenuDialog(it, vm) { chatMenu.value = null } }
    }
}
