/*
 * Renders the body of a spaces dialog, choosing what to show from a string mode held in state
 * supplied by the caller. Buttons move between screens by assigning that mode: the menu leads to
 * members, and a chosen member leads to role selection. Server-backed actions go through
 * launchAction, which runs them on the given scope, sets busy, clears error and puts any exception
 * message into error. Successful actions store their result in invite or audit before switching
 * the mode to display it.
 */
package online.cyradex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds references to the caller's state holders rather than owning any state, so invoke reads
 * them during composition and the click handlers write back into the same objects; current may be
 * null, and every read of it goes through a safe call.
 */
internal class SpacesDialogContent(
    private val current: JSONObject?,
    private val manage: Boolean,
    private val scope: CoroutineScope,
    private val controller: SpacesController,
    private val clipboard: ClipboardManager,
    private val mode: MutableState<String>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val visibility: MutableState<String>,
    private val invite: MutableState<String>,
    private val discover: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val audit: MutableState<List<JSONObject>>,
    private val target: MutableState<JSONObject?>,
    private val targetRole: MutableState<String>,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The height cap of 480dp plus vertical scrolling keeps long member, audit or discover
        // lists inside the dialog instead of growing it.
        Column(
        modifier = Modifier
        .heightIn(max = 480.dp)
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Create and room share the title field and the visibility chips; create adds a
        // description and offers the private/public keys, while room offers the members/admins
        // keys.
        if (mode.value == "create" || mode.value == "room") {
            OutlinedTextField(
                value = title.value,
            onValueChange = { title.value = it.take(100) },
            label = { Text("Название") })
            if (mode.value == "create") {
                OutlinedTextField(
                    value = description.value,
                onValueChange = { description.value = it.take(2000) },
                label = { Text("Описание") })
            }
            (if (mode.value == "create") listOf("private" to "По приглашению", "public" to "Публичное") else listOf("members" to "Все участники", "admins" to "Только администрация")).forEach { (key, label) ->
            FilterChip(
                selected = (visibility.value == key),
            onClick = { selectVisibility(key, visibility) },
            label = { Text(label) })
            }
            if (mode.value == "create") {
                Text(
                    text = "Содержимое комнат доступно серверу и модераторам пространства.",
                style = MaterialTheme.typography.bodySmall)
            }
        }
        if (mode.value == "delete") {
            Text("Удалить сообщение для всех участников комнаты?")
        }
        // Shows the link that createInviteAction stored in invite; SelectionContainer allows
        // manual selection, while the shown text is capped at five lines.
        if (mode.value == "invite") {
            Text(
                text = "7 дней, до 25 вступлений. Передавайте ссылку людям, которым доверяете.")
            SelectionContainer {
                Text(
                    text = invite.value,
            modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(10.dp),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 5)
            }
            TextButton(onClick = {
                copyInvite(clipboard, invite)
            }) {
                Text("Копировать")
            }
            // Only switches to the revoke confirmation text below; nothing is revoked by this tap.
            TextButton(onClick = { mode.value = "revoke" }) {
                Text("Отозвать все приглашения")
            }
        }
        if (mode.value == "revoke") {
            Text(
                text = "Все действующие приглашения перестанут работать. Участники останутся в пространстве.")
        }
        if (mode.value == "search") {
            OutlinedTextField(value = query.value, onValueChange = { query.value = it.take(100) }, label = { Text("@имя или название") })
        }
        // Join edits the same invite state that invite mode displays, with no length limit, so a
        // typed code and a created link overwrite each other.
        if (mode.value == "join") {
            OutlinedTextField(
                value = invite.value,
            onValueChange = { invite.value = it },
            label = { Text("Ссылка или код") })
        }
        if ((mode.value == "menu")) {
            // A missing description shows as empty text, and a null current space also falls back
            // to an empty string.
            Text(text = current?.optString("description") ?: "")
            TextButton(onClick = { mode.value = "members" }) {
                Text("Участники")
            }
            TextButton(onClick = { mode.value = "search" }) {
                Text("Сообщения по тегу или юзернейму")
            }
            // Room creation, invite links and the audit log are offered only when manage is true.
            if (manage) {
                // Resetting the title and setting visibility to a room key first means the room
                // form never starts with a create-mode key such as private selected.
                TextButton(onClick = { title.value = ""; visibility.value = "members"; mode.value = "room" }) {
                    Text("Создать комнату")
                }
                // While busy is true, launchAction returns at once, so repeated taps during a
                // running request are ignored.
                TextButton(onClick = {
                    launchAction(scope, busy, error) {
                        createInviteAction(controller, invite, mode)
                    }
                }) {
                    Text("Пригласительная ссылка")
                }
                TextButton(onClick = {
                    launchAction(scope, busy, error) {
                        loadAuditAction(controller, audit, mode)
                    }
                }) {
                    Text("Журнал пространства")
                }
            }
            // The owner gets no leave option; when current is null the comparison is with null, so
            // the option is shown.
            if (current?.optString("role") != "owner") {
                TextButton(onClick = { mode.value = "leave" }) {
                    Text("Покинуть пространство")
                }
            }
        }
        // A viewer who is not the owner sees spaceRoles without the owner and admin chips; an
        // owner sees every role.
        if ((mode.value == "role")) {
            Text(
                text = ("@" + target.value?.optString("username")))
            // Only the owner may hand out the owner or admin role.
            spaceRoles.filterNot { role ->
            (current?.optString("role") != "owner" && listOf("owner", "admin").contains(role.key)) }.forEach { (key, label) ->
            FilterChip(
                selected = (targetRole.value == key),
            onClick = { selectTargetRole(key, targetRole) },
            label = { Text(label) })
            }
            Text(
                text = "Передача владения или блокировка требуют подтверждения.",
                style = MaterialTheme.typography.bodySmall)
        }
        if ((mode.value == "audit")) {
            // Each audit entry is shown as action · target, read with getString, so both keys are
            // expected on every event.
            audit.value.forEach { event -> Text(text = (event.getString("action") + " · " + event.getString("target")),
                style = MaterialTheme.typography.bodySmall) }
        }
        if (mode.value == "leave") {
            Text("Выйти из пространства?")
        }
        if (mode.value == "discover") {
            // The empty-state text appears only for an empty list; otherwise one card is drawn per
            // item.
            if (discover.value.isEmpty()) {
                Text("Публичных пространств пока нет.")
            }
            discover.value.forEach { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                DiscoverCard(item, scope, controller, busy, mode, error)
            }
            }
        }
        if (mode.value == "members") {
            controller.members.forEach { member ->
            Column {
                Text(text = ("@" + member.getString("username") + " · " + spaceRoles[member.getString("role")]))
                // The button needs manage, a member who is neither the controller's owner id nor
                // in the owner role, and, for an admin member, an owner viewer; for example, an
                // admin viewer gets no button next to another admin.
                if ((manage && member.getString("id") != controller.owner && (member.getString("role") != "owner")) && (current?.optString("role") == "owner" || (member.getString("role") != "admin"))) {
                    TextButton(onClick = {
                        chooseMember(member, target, targetRole, mode)
                    }) {
                        Text("Изменить роль")
                    }
                }
            }
            }
        }
        }
    }

    /**
     * Called from the chips with the visibility field itself, so the selected chip follows this
     * value on the next composition.
     */
    private fun selectVisibility(value: String, visibility: MutableState<String>) {
        visibility.value = value
    }

    private fun copyInvite(clipboard: ClipboardManager, invite: MutableState<String>) {
        // Copies the whole invite string, including any part hidden by the five-line display
        // limit.
        clipboard.setText(AnnotatedString(invite.value))
    }

    /**
     * Preloading targetRole with the member's current role makes the matching chip start selected;
     * mode is set last, after target is filled in for the role screen.
     */
    private fun chooseMember(
        member: JSONObject,
        target: MutableState<JSONObject?>,
        targetRole: MutableState<String>,
        mode: MutableState<String>
    ) {
        target.value = member
        targetRole.value = member.getString("role")
        mode.value = "role"
    }

    private fun selectTargetRole(value: String, targetRole: MutableState<String>) {
        targetRole.value = value
    }
}

/**
 * The error is cleared on every start; cancellation is rethrown so it is not reported as a user
 * error, and finally resets busy after success, failure or cancellation alike.
 */
private fun launchAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, block: suspend () -> Unit) {
    if (busy.value) return
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to the fixed Russian text.
            error.value = e.message ?: "Не удалось выполнить действие"
        } finally {
            busy.value = false
        }
    }
}

/**
 * Mode changes only after createInvite returns, so a failure leaves the menu in place with the
 * error set.
 */
private suspend fun createInviteAction(controller: SpacesController, invite: MutableState<String>, mode: MutableState<String>) {
    invite.value = controller.createInvite()
    mode.value = "invite"
}

private suspend fun loadAuditAction(controller: SpacesController, audit: MutableState<List<JSONObject>>, mode: MutableState<String>) {
    // As with invites, the audit screen is shown only once the list has loaded.
    audit.value = controller.audit()
    mode.value = "audit"
}

@Composable
private fun DiscoverCard(item: JSONObject, scope: CoroutineScope, controller: SpacesController, busy: MutableState<Boolean>, mode: MutableState<String>, error: MutableState<String>) {
    // Missing description or member count show as empty text and zero; countedRussian gets the
    // three Russian noun forms for the count.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.getString("title"), fontWeight = FontWeight.Bold)
        Text(item.optString("description"), style = MaterialTheme.typography.bodySmall)
        Text(countedRussian(item.optLong("members"), "участник", "участника", "участников"), style = MaterialTheme.typography.labelSmall)
        // Disabled while busy; after a successful open, mode becomes an empty string, which
        // matches no branch, so the column renders nothing.
        TextButton(onClick = { launchAction(scope, busy, error) { controller.open(item.getString("id")); mode.value = "" } }, enabled = !busy.value) {
            Text("Вступить")
        }
    }
}
