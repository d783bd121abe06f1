/*
 * The root Compose UI of the Cyradex chat client. CyradexApp owns the UI state (dark mode,
 * selected chat id, current tab, demo flag and create-dialog flag) and, while signed in, follows
 * updates and polls for calls every five seconds. It then shows an active call, the demo, or
 * RootScreen. RootScreen builds the Scaffold's top and bottom bars, hands the body to
 * CyradexRootPaddingContent, and draws the create-chat and incoming-call dialogs on top. State is
 * passed down as MutableState, so children write straight back into the values CyradexApp
 * remembers.
 */
package online.cyradex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own. RootScreen builds a new instance on every recomposition of the
 * Scaffold content, and every mutable value it touches belongs to CyradexApp.
 */
private class CyradexRootPaddingContent(
    private val vm: CyradexViewModel,
    private val selected: RemoteChat?,
    private val selectedId: MutableState<String?>,
    private val tab: MutableState<String>,
    private val demo: MutableState<Boolean>,
    private val dark: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val createDialog: MutableState<Boolean>,
) {
    /**
     * Stacks the status rows (progress, notice, connectivity, call prompt, MLS panel) above
     * exactly one content branch, chosen by the when below.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Chat syncing is left out here, so a pull-to-refresh shows only the pull indicator
            // and not this bar as well.
            if (vm.busy && !vm.syncingChats) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (vm.notice.isNotBlank()) Text(vm.notice, Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            // With hasInternet false the text is "Нет сети" whatever connected says. With
            // hasInternet true and connected false it is "Нет связи с сервером".
            if (vm.signedIn && !(vm.hasInternet && vm.connected)) Text(if (vm.hasInternet) "Нет связи с сервером" else "Нет сети", Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Shown only on the chat list, never inside an open conversation or on the other tabs.
            if (vm.signedIn && vm.callsEnabled && selected == null && tab.value == "Чаты") {
                CallNotificationPrompt()
            }
            // onManage clears the selection before switching tabs, because the
            // selected-conversation branch below is checked before the tab and would otherwise
            // keep the conversation on screen.
            if (vm.signedIn && tab.value != "Настройки" && vm.mlsEnabled && (vm.mlsDirectory != null || vm.mlsMigrationRoot != null)) {
                MlsDevicePanel(
                    vm,
                    compact = true,
                    onManage = {
                        selectedId.value = null
                        tab.value = "Настройки"
                    },
                )
            }
            when {
                // Branch order sets precedence: signed-out users always see AuthScreen, and an
                // open conversation overrides whichever tab is active.
                !vm.signedIn -> AuthScreen(vm) { demo.value = true }
                // Keying on the chat id throws away the conversation's remembered state when the
                // user switches chats, instead of reusing it for the new one.
                selected != null -> key(selected.id) { RealConversation(selected, vm) }
                // Persists under "dark", the same key CyradexApp reads for its initial theme, so
                // the choice survives restarts.
                tab.value == "Настройки" -> SettingsScreen(vm, dark.value) {
                    dark.value = it
                    prefs.edit().putBoolean("dark", it).apply()
                }
                tab.value == "Лента" -> FeedScreen(vm)
                tab.value == "Spaces" -> SpacesScreen(vm)
                else -> {
                    // Saved across configuration changes. The filter below is a case-insensitive
                    // contains on username.
                    val query = rememberSaveable { mutableStateOf("") }
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        placeholder = { Text("Поиск") },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("ВАШИ РАЗГОВОРЫ", letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
                        TextButton(onClick = { createDialog.value = true }, enabled = !vm.busy) { Text("+") }
                    }
                    val chats = vm.chats.filter {
                        it.username.contains(query.value, ignoreCase = true)
                    }
                    // Marks a refresh the user started by pulling. It is cleared once busy and
                    // syncingChats are both false, so background syncs never show the pull
                    // indicator.
                    val manualRefresh = remember { mutableStateOf(false) }
                    LaunchedEffect(vm.busy, vm.syncingChats) {
                        if (!vm.busy && !vm.syncingChats) manualRefresh.value = false
                    }
                    // weight(1f) gives the list whatever height is left after the search field and
                    // header row.
                    PullToRefreshBox(
                        isRefreshing = manualRefresh.value && vm.syncingChats,
                        onRefresh = {
                            manualRefresh.value = true
                            vm.refresh()
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        ChatList(chats, selectedId, vm, query)
                    }
                }
            }
        }
    }
}

/**
 * CyradexApp is the entry composable: it owns the app-wide UI state, starts the update and
 * call-polling effects, and picks between the call screen, the demo and RootScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CyradexApp(vm: CyradexViewModel = viewModel()) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("cyradex_preferences", Context.MODE_PRIVATE) }
    val systemDark = isSystemInDarkTheme()
    // The stored preference wins; the system theme is only the fallback when nothing has been
    // saved.
    val dark = rememberSaveable { mutableStateOf(prefs.getBoolean("dark", systemDark)) }
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val tab = rememberSaveable { mutableStateOf("Чаты") }
    val demo = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open create dialog is lost when the activity is recreated.
    val createDialog = remember { mutableStateOf(false) }
    val runtime = remember { CallRuntime.get(context) }
    val call by runtime.ui.collectAsState()
    val permission = rememberCallPermissions()
    // Derived on every recomposition. If the chat leaves vm.chats, selected becomes null and the
    // list shows again, even though selectedId still holds the old id.
    val selected = vm.chats.find { it.id == selectedId.value }
    // Keyed on hasInternet too, so regaining the network calls followUpdates again.
    LaunchedEffect(vm.signedIn, vm.hasInternet) { if (vm.signedIn) vm.followUpdates() }
    // The loop checks signedIn only once per five-second cycle; a change of the key cancels it
    // during delay.
    LaunchedEffect(vm.signedIn) { while (vm.signedIn) { vm.pollCalls(); delay(5_000) } }
    // Back is intercepted only while a conversation is open, and it just closes that conversation.
    BackHandler(selected != null) { selectedId.value = null }
    MaterialTheme(cyradexColors(dark.value)) {
        // A local copy of the delegated state so the null check smart-casts for CallScreen.
        val live = call
        if (live != null) CallScreen(runtime, live, vm.chats)
        else if (demo.value) DemoCyradex(dark.value) { demo.value = false }
        else RootScreen(vm, selected, selectedId, tab, demo, dark, prefs, createDialog, runtime, permission)
    }
}

/**
 * RootScreen lays out the signed-in or signed-out shell around the body and draws the dialogs that
 * float above it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RootScreen(
    vm: CyradexViewModel,
    selected: RemoteChat?,
    selectedId: MutableState<String?>,
    tab: MutableState<String>,
    demo: MutableState<Boolean>,
    dark: MutableState<Boolean>,
    prefs: SharedPreferences,
    createDialog: MutableState<Boolean>,
    runtime: CallRuntime,
    permission: (Boolean, () -> Unit) -> Unit,
) {
    // The title is "@username" for an open chat, the tab name when signed in, and "CYRADEX"
    // otherwise.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selected?.let { "@${it.username}" } ?: if (vm.signedIn) tab.value else "CYRADEX") },
                navigationIcon = {
                    if (selected != null) IconButton(onClick = { selectedId.value = null }) { AppMark(Mark.BACK, "Назад") }
                },
            )
        },
        bottomBar = {
            if (vm.signedIn && selected == null) NavigationBar {
                // These names must match the strings CyradexRootPaddingContent compares; any tab
                // value it doesn't recognize falls through to the chat list.
                listOf("Чаты" to Mark.CHAT, "Лента" to Mark.FEED, "Spaces" to Mark.SPACE, "Настройки" to Mark.SETTINGS).forEach { (name, mark) ->
                    NavigationBarItem(
                        selected = tab.value == name,
                        onClick = { tab.value = name },
                        icon = { AppMark(mark, null) },
                        label = { Text(name) },
                    )
                }
            }
        },
    ) { padding ->
        CyradexRootPaddingContent(vm, selected, selectedId, tab, demo, dark, prefs, createDialog)(padding)
    }
    // name is remembered only while the dialog is in composition, so reopening it starts empty.
    // The confirm button stays disabled for a blank name or while busy, and the dialog closes only
    // through createChat's callback.
    if (createDialog.value) {
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { createDialog.value = false },
            title = { Text("Новый разговор") },
            text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Имя пользователя") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { vm.createChat(name.value) { createDialog.value = false } }, enabled = name.value.isNotBlank() && !vm.busy) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { createDialog.value = false }) { Text("Отмена") } },
        )
    }
    // The caller's display name comes from the chat whose peerId matches callerId, falling back to
    // "CYRADEX". Dismissal is a no-op, so the user must answer or reject. Answering first asks for
    // permissions (camera included when video is true) and then hands the call to runtime.answer.
    vm.incomingCall?.let { incoming ->
        val name = vm.chats.find { it.peerId == incoming.optString("callerId") }?.username?.let { "@$it" } ?: "CYRADEX"
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (incoming.optBoolean("video")) "Входящий видеозвонок" else "Входящий аудиозвонок") },
            text = { Text(name) },
            confirmButton = {
                TextButton(onClick = { permission(incoming.optBoolean("video")) { runtime.answer(incoming, name) } }) { Text("Ответить") }
            },
            dismissButton = { TextButton(onClick = { vm.rejectCall(incoming.getString("id")) }, enabled = !vm.busy) { Text("Отклонить") } },
        )
    }
}
