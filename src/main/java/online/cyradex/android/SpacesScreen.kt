/*
 * Renders the whole Spaces screen: a list of the user's spaces, or, once one is open, its room
 * chips, the room transcript or search results, a composer, and one shared dialog. All server work
 * goes through the controller from vm.spacesController(), whose lists and selection the screen
 * reads on each recomposition. Screen-local state holds the form fields and which dialog is open.
 * Every user action passes through the local run helper, so only one action starts at a time and
 * failures reach a single error line. The mode string decides both what the dialog shows and which
 * confirm button it offers.
 */
package online.cyradex.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Display labels for the membership roles of a space.
internal val spaceRoles = mapOf(
    "owner" to "Владелец",
    "admin" to "Администратор",
    "moderator" to "Модератор",
    "member" to "Участник",
    "banned" to "Заблокирован",
)

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SpacesScreen(vm: CyradexViewModel) {
    val community = vm.communityOwner
    // A new controller is made only when communityOwner changes; recompositions with the same
    // owner keep the same instance and its loaded state.
    val spaces = remember(community) { vm.spacesController() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // True while a run action is in flight; it disables buttons, shows the progress bar and blocks
    // closing the dialog.
    var busy by remember { mutableStateOf(false) }
    // Empty means no error row is shown; the close button resets it to empty.
    var error by remember { mutableStateOf("") }
    // Name of the open dialog; empty when no dialog is shown.
    var mode by remember { mutableStateOf("") }

    // Fields of the new-space and new-room dialogs.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Only "private" and "public" are ever set, by the two chips in the create dialog.
    var visibility by remember { mutableStateOf("private") }
    // Shared by the join dialog as the typed code and by the invite dialog as the generated link.
    var invite by remember { mutableStateOf("") }
    // Composer text and the message being edited, if any.
    var text by remember { mutableStateOf("") }
    var edit by remember { mutableStateOf<JSONObject?>(null) }
    // Public communities loaded on demand for the discover dialog; not refreshed while the dialog
    // is open.
    var discover by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Entries shown in the audit dialog, filled only when that dialog is opened from the menu.
    var audit by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Member or message an action in the dialog applies to.
    var target by remember { mutableStateOf<JSONObject?>(null) }
    // Role chosen in the role dialog; preset to the member's current role when the dialog opens.
    var targetRole by remember { mutableStateOf("member") }
    // Room whose transcript was last scrolled to the end.
    var scrollRoom by remember { mutableStateOf<String?>(null) }
    // Search text; cleared when the search dialog opens, when the room changes and when results
    // are dismissed.
    var query by remember { mutableStateOf("") }
    // Search results shown instead of the room transcript; null when not searching.
    var results by remember { mutableStateOf<List<JSONObject>?>(null) }

    // Runs one action at a time; any failure other than cancellation lands in the error line.
    fun run(block: suspend () -> Unit) {
        // The busy check and flag happen before launching, so a second tap while an action runs
        // or waits to start does nothing instead of queueing.
        if (busy) return
        busy = true
        scope.launch {
            // A new action clears the previous error, so the error line always belongs to the
            // latest attempt.
            error = ""
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the action quietly
                // instead of showing it as an error.
                throw e
            } catch (e: Exception) {
                // Exceptions without a message fall back to a generic text so the error row is
                // never blank.
                error = e.message ?: "Не удалось выполнить действие"
            } finally {
                // busy is reset in finally so that a failed or cancelled action never leaves the
                // screen locked.
                busy = false
            }
        }
    }

    // The controller is closed when it is replaced by a new owner or when the screen leaves
    // composition.
    DisposableEffect(spaces) { onDispose { spaces.close() } }
    LaunchedEffect(spaces) {
        // restore runs before the first refresh, so locally kept state is in place before server
        // data replaces it.
        spaces.restore()
        try {
            spaces.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed first load only sets the error text; whatever restore produced stays on
            // screen.
            error = e.message ?: "Не удалось загрузить Spaces"
        }
    }
    // Refreshes again each time communityTick changes; it also runs once on entry, next to the
    // load effect above.
    LaunchedEffect(vm.communityTick) {
        try {
            spaces.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не удалось синхронизировать Spaces"
        }
    }
    // Read here so the effect below restarts exactly when the selected room id changes.
    val room = spaces.room
    // Space and room the composer text belongs to, for this owner's controller.
    var draftRoom by remember(spaces) { mutableStateOf<Pair<String, String>?>(null) }
    LaunchedEffect(room) {
        // Each room keeps its own composer draft: the text left in the previous room, unless it
        // was an edit, is kept there first; switching rooms also drops edit and search state.
        draftRoom?.let { (s, r) -> if (edit == null) spaces.saveDraft(s, r, text) }
        draftRoom = spaces.selected?.let { s -> room?.let { s to it } }
        text = spaces.draft()
        edit = null
        results = null
        query = ""
    }
    // Null means no space is open, which selects the space list branch below.
    val space = spaces.current
    // For a null space the left side is null, which is not in the list, so manage is false; only
    // owners and admins get invite, new room, audit and role changes.
    val manage = space?.optString("role") in listOf("owner", "admin")
    // Moderators also count here; this flag only widens who may delete other people's messages.
    val moderate = space?.optString("role") in listOf("owner", "admin", "moderator")
    // The handler is enabled only while a space is selected; on the space list the system back
    // gesture is left to the rest of the app.
    BackHandler(spaces.selected != null) {
        run { spaces.back() }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shown for any run action, including the initial menu loads, since they all share the
        // busy flag.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotEmpty()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                // Dismissing only clears the text; it does not retry the failed action.
                TextButton(onClick = { error = "" }) { Text("Закрыть") }
            }
        }

        // The two branches are exclusive: without an open space only the list and its three
        // actions are drawn.
        if (space == null) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(onClick = {
                    run {
                        // The dialog opens only after the list is loaded, so a failed load leaves
                        // no empty dialog behind.
                        discover = spaces.list(true)
                        mode = "discover"
                    }
                }) { Text("Сообщества") }
                // Clearing invite first means a link made earlier in the invite dialog never shows
                // up as a join code.
                TextButton(onClick = { invite = ""; mode = "join" }) { Text("Вступить") }
                // Fields are reset on every open, so a cancelled create never carries its text
                // into the next one.
                Button(onClick = {
                    title = ""; description = ""; visibility = "private"
                    mode = "create"
                }) { Text("Создать") }
            }
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The placeholder is drawn as its own item, so the list still has a row when there
                // are no spaces.
                if (spaces.spaces.isEmpty()) item { Text("Пространств пока нет") }
                // Items are keyed by id; LazyColumn requires these keys to be unique, so duplicate
                // space ids would fail at runtime.
                items(spaces.spaces, key = { it.getString("id") }) { item ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { run { spaces.open(item.getString("id")) } }
                            .padding(12.dp),
                    ) {
                        // getString throws if title is absent, while members uses optLong and
                        // falls back to 0.
                        Text(item.getString("title"), fontWeight = FontWeight.Bold)
                        Text(
                            countedRussian(item.optLong("members"), "участник", "участника", "участников"),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { spaces.back() }) { Text("Назад") }
                Column(Modifier.weight(1f)) {
                    // space is known non-null in this branch, so its fields are read directly.
                    Text(space.getString("title"), fontWeight = FontWeight.Bold)
                    Text(
                        countedRussian(space.optLong("members"), "участник", "участника", "участников") +
                            (spaceRoles[space.optString("role")]?.let { " · $it" } ?: ""),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Opens the menu dialog, which is the entry point to members, search, invites, new
                // rooms, audit and leaving.
                TextButton(onClick = { mode = "menu" }) { Text("Меню") }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip is selected when its id matches the current room; tapping switches
                // rooms through run, which triggers the draft and scroll effects.
                spaces.rooms.forEach { r ->
                    FilterChip(
                        selected = r.getString("id") == spaces.room,
                        onClick = { run { spaces.openRoom(r.getString("id")) } },
                        label = {
                            Text(
                                "# " + r.getString("title") +
                                    (if (r.optString("visibility") == "admins") " · Администрация" else ""),
                            )
                        },
                    )
                }
            }
            Text(
                "Комнаты модерируются. Содержимое доступно серверу; это не личная E2EE-переписка.",
                Modifier.padding(horizontal = 16.dp, vertical = 5.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )

            // One list state serves both the transcript and search results, so switching between
            // them keeps the same scroll object.
            val state = rememberLazyListState()
            // Search results, when present, replace the transcript; the scroll effect and item
            // list below then work on them.
            val rows = results ?: spaces.messages
            // Keyed on the room and the last row's id, so the effect reruns for a room switch or a
            // new last message, but not when older messages are added at the top, since the last
            // id stays the same.
            LaunchedEffect(spaces.room, rows.lastOrNull()?.optString("id")) {
                // With no rows there is nothing to scroll to, and scrollRoom stays as it was.
                if (rows.isEmpty()) return@LaunchedEffect
                // Within the same room, follow new messages only while the reader is near the end.
                if (scrollRoom == spaces.room) {
                    // Without layout info it assumes the reader is at the end. Example: with 50
                    // rows a last visible index of 44 is below 46 and scrolling stops; 46 or more
                    // scrolls down.
                    val last = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: rows.lastIndex
                    if (last < rows.size - 4) return@LaunchedEffect
                }
                // The "older messages" item shifts every row by one.
                state.animateScrollToItem(rows.lastIndex + if (spaces.hasOlder) 1 else 0)
                // Marks this room as scrolled, so later messages only auto-scroll when the reader
                // is near the end.
                scrollRoom = spaces.room
            }
            if (results != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Результаты поиска", Modifier.weight(1f))
                    // Clearing results brings back the room transcript; query is cleared with it
                    // so the next search starts empty.
                    TextButton(onClick = { results = null; query = "" }) { Text("Показать всё") }
                }
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = state,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The load-older item is left out while searching, because results are not paged
                // this way.
                if (results == null && spaces.hasOlder) {
                    item {
                        // Disabled while busy, so older messages are not requested twice.
                        TextButton(onClick = { run { spaces.older() } }, enabled = !busy) {
                            Text("Загрузить более ранние")
                        }
                    }
                }
                // The empty text depends on whether the rows come from a search or from the room
                // itself.
                if (rows.isEmpty()) {
                    item {
                        Text(
                            if (results != null) "Ничего не найдено" else "Сообщений пока нет",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Messages are keyed by id, which keeps rows stable when older messages are added
                // above them.
                items(rows, key = { it.getString("id") }) { message ->
                    Column(Modifier.fillMaxWidth()) {
                        Text(message.optString("senderName"), style = MaterialTheme.typography.labelSmall)
                        Text(message.optString("text"))
                        Row {
                            // Only messages flagged mine can be edited; editing loads their text
                            // into the composer.
                            if (message.optBoolean("mine")) {
                                TextButton(onClick = {
                                    edit = message
                                    text = message.optString("text")
                                }) { Text("Изменить") }
                            }
                            // Own messages and, for moderators and above, any message can be
                            // deleted; everyone else can only report.
                            if (moderate || message.optBoolean("mine")) {
                                // Deletion is not immediate: it opens the confirmation dialog with
                                // the message stored as target.
                                TextButton(onClick = { target = message; mode = "delete" }) { Text("Удалить") }
                            } else {
                                TextButton(onClick = {
                                    run { spaces.report(message.getString("id")) }
                                }) { Text("Пожаловаться") }
                            }
                            if (moderate) {
                                TextButton(onClick = {
                                    run { spaces.pin(message.getString("id"), !message.optBoolean("pinned")) }
                                }) { Text(if (message.optBoolean("pinned")) "Открепить" else "Закрепить") }
                            }
                        }
                    }
                }
            }

            // The composer appears only once a room is selected inside the open space.
            if (spaces.room != null) {
                if (edit != null) {
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.Top) {
                        Text("Редактирование", Modifier.weight(1f))
                        // Cancelling an edit also clears the text, so the edited message's text is
                        // not sent as a new message.
                        TextButton(onClick = { edit = null; text = "" }) { Text("Отмена") }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().imePadding().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { if (it.length <= 4000) text = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Сообщение в комнату") },
                        maxLines = 4,
                    )
                    Button(
                        onClick = {
                            run {
                                // The trimmed text is sent along with the message being edited,
                                // which is null for a new message.
                                spaces.send(text.trim(), edit)
                                // These resets run only after send returns; if it throws, the text
                                // and edit target remain for another try.
                                text = ""
                                edit = null
                            }
                        },
                        enabled = !busy && text.isNotBlank(),
                    ) { Text(if (edit == null) "Отправить" else "Сохранить") }
                }
            }
        }
    }

    // One AlertDialog serves every mode; mode picks the confirm button, title and body, and
    // clearing it closes the dialog.
    if (mode.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { if (!busy) mode = "" },
            confirmButton = {
                when (mode) {
                    "create" -> Button(
                        onClick = {
                            run {
                                // Title and description are trimmed; visibility is "private" or
                                // "public" from the chips.
                                spaces.create(title.trim(), description.trim(), visibility)
                                // The dialog closes only on success; on failure it stays open with
                                // its fields for a retry.
                                mode = ""
                            }
                        },
                        enabled = !busy && title.isNotBlank(),
                    ) { Text("Создать") }
                    "room" -> Button(
                        onClick = {
                            run {
                                // title is shared with the create dialog; the menu clears it
                                // before opening this one.
                                spaces.createRoom(title.trim())
                                mode = ""
                            }
                        },
                        enabled = !busy && title.isNotBlank(),
                    ) { Text("Создать") }
                    "join" -> Button(
                        onClick = {
                            run {
                                // Both invite and mode are cleared only after a successful join.
                                spaces.join(invite.trim())
                                invite = ""
                                mode = ""
                            }
                        },
                        enabled = !busy && invite.isNotBlank(),
                    ) { Text("Присоединиться") }
                    "invite" -> Button(
                        onClick = { run { invite = spaces.createInvite() } },
                        enabled = !busy,
                    ) { Text("Создать ссылку") }
                    "search" -> Button(
                        onClick = {
                            run {
                                // Results are set before the dialog closes, so the transcript is
                                // replaced by the search rows at once.
                                results = spaces.search(query.trim())
                                mode = ""
                            }
                        },
                        enabled = !busy && query.isNotBlank(),
                    ) { Text("Искать") }
                    "role" -> Button(
                        onClick = {
                            target?.let { member ->
                                run {
                                    // The change is sent for the member's membershipId, not the
                                    // user id, together with the chosen role.
                                    spaces.setRole(member.getString("membershipId"), targetRole)
                                    target = null
                                    // target and mode are cleared only after setRole succeeds, so
                                    // a failure keeps the dialog and its choice.
                                    mode = ""
                                }
                            }
                        },
                        enabled = !busy && target != null,
                    ) { Text("Применить") }
                    "menu", "audit", "discover", "members" -> {}
                    else -> Button(
                        onClick = {
                            run {
                                // leave acts on the open space; otherwise the stored message
                                // target is deleted, and nothing is sent if target is null.
                                if (mode == "leave") spaces.leave()
                                else target?.let { spaces.delete(it.getString("id")) }
                                // Clearing target afterwards ensures a later confirm cannot act on
                                // an old message.
                                target = null
                                mode = ""
                            }
                        },
                        enabled = !busy,
                    ) { Text("Подтвердить") }
                }
            },
            dismissButton = {
                TextButton(onClick = { mode = "" }, enabled = !busy) { Text("Закрыть") }
            },
            title = {
                Text(
                    when (mode) {
                        "create" -> "Новое пространство"
                        "invite" -> "Пригласить участников"
                        "search" -> "Поиск по комнате"
                        "join" -> "По приглашению"
                        "menu" -> space?.optString("title") ?: "Пространство"
                        "role" -> "Изменить роль"
                        "room" -> "Новая комната"
                        "audit" -> "Журнал действий"
                        "discover" -> "Сообщества"
                        "members" -> "Участники"
                        else -> "Подтвердите действие"
                    },
                )
            },
            text = {
                when (mode) {
                    "create" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Without singleLine, the description field can grow to several lines.
                        OutlinedTextField(title, { title = it }, label = { Text("Название") }, singleLine = true)
                        OutlinedTextField(description, { description = it }, label = { Text("Описание") })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The two chips act as a radio pair: each sets visibility, and only
                            // the matching one shows as selected.
                            FilterChip(visibility == "private", { visibility = "private" }, { Text("Приватное") })
                            FilterChip(visibility == "public", { visibility = "public" }, { Text("Публичное") })
                        }
                    }
                    "room" -> OutlinedTextField(title, { title = it }, label = { Text("Название") }, singleLine = true)
                    "join" -> OutlinedTextField(
                        invite,
                        { invite = it },
                        label = { Text("Код приглашения") },
                        singleLine = true,
                    )
                    "search" -> OutlinedTextField(query, { query = it }, label = { Text("Запрос") }, singleLine = true)
                    "invite" -> Column {
                        // invite is cleared when the dialog opens from the menu, so a fresh prompt
                        // is shown until a link has been created.
                        if (invite.isEmpty()) {
                            Text("Создайте ссылку-приглашение.")
                        } else {
                            Text(invite)
                            // Copies the raw link text shown above to the system clipboard.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(invite)) }) {
                                Text("Скопировать")
                            }
                        }
                    }
                    "menu" -> Column {
                        // Invite, new room and audit are shown only to owners and admins; members
                        // and search are shown to everyone.
                        if (manage) {
                            TextButton(onClick = { invite = ""; mode = "invite" }) { Text("Пригласить участников") }
                        }
                        TextButton(onClick = {
                            run {
                                // Members are loaded before the dialog switches, and the members
                                // list reads spaces.members rather than a local copy.
                                spaces.loadMembers()
                                mode = "members"
                            }
                        }) { Text("Участники") }
                        // Search applies to the current room's messages and clears the old query
                        // first.
                        TextButton(onClick = { query = ""; mode = "search" }) { Text("Поиск по комнате") }
                        if (manage) {
                            TextButton(onClick = { title = ""; mode = "room" }) { Text("Новая комната") }
                            TextButton(onClick = {
                                run {
                                    audit = spaces.audit()
                                    mode = "audit"
                                }
                            }) { Text("Журнал действий") }
                        }
                        // Leaving first switches to the confirmation dialog; nothing is sent until
                        // that dialog's confirm button is pressed.
                        TextButton(onClick = { mode = "leave" }) { Text("Покинуть пространство") }
                    }
                    "role" -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The target's display name is shown as a header, or an empty line if it
                        // is missing.
                        Text(target?.optString("displayName").orEmpty())
                        // One chip per entry of spaceRoles, so all five roles including owner and
                        // banned can be chosen.
                        spaceRoles.forEach { (role, label) ->
                            FilterChip(targetRole == role, { targetRole = role }, { Text(label) })
                        }
                    }
                    "audit" -> LazyColumn {
                        if (audit.isEmpty()) item { Text("Записей нет") }
                        // Audit entries are not keyed, so rows are tracked by position.
                        items(audit) { entry ->
                            Column(Modifier.fillMaxWidth().padding(4.dp)) {
                                Text(entry.optString("action"))
                                // createdAt is shown as the raw string from the entry, with no
                                // formatting.
                                Text(entry.optString("createdAt"), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    "discover" -> LazyColumn {
                        if (discover.isEmpty()) item { Text("Нет доступных сообществ") }
                        items(discover, key = { it.getString("id") }) { c ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        run {
                                            // Opening a public community uses the same open call
                                            // as the user's own spaces; the dialog closes only if
                                            // it succeeds.
                                            spaces.open(c.getString("id"))
                                            mode = ""
                                        }
                                    }
                                    .padding(8.dp),
                            ) {
                                Text(c.getString("title"))
                                Text(
                                    countedRussian(c.optLong("members"), "участник", "участника", "участников"),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    "members" -> LazyColumn {
                        // Rows come straight from the controller, so they reflect whatever
                        // loadMembers last stored.
                        items(spaces.members) { m ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (manage) {
                                            Modifier.clickable {
                                                target = m
                                                // Preselecting the current role means pressing apply
                                                // without a change resends the same role.
                                                targetRole = m.optString("role")
                                                mode = "role"
                                            }
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(m.optString("displayName"), Modifier.weight(1f))
                                // Unknown roles show no label, because a missing map entry becomes
                                // an empty string.
                                Text(
                                    spaceRoles[m.optString("role")].orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    else -> Text(if (mode == "leave") "Покинуть пространство?" else "Удалить сообщение?")
                }
            },
        )
    }

    // Search results are dropped once the space is closed.
    if (results != null && mode.isEmpty()) {
        // The effect only exists while results are shown and no dialog is open; it is keyed on
        // both selection and room.
        val selected = spaces.selected
        val currentRoom = spaces.room
        LaunchedEffect(selected, currentRoom) {
            // spaces.selected is read again inside the effect, and results are cleared only once
            // no space is selected.
            if (spaces.selected == null) results = null
        }
    }
}
