/*
 * Renders the account's device directory from the view model's JSON, turning its "devices" array
 * into rows and branching in a fixed order: feature off, compact banner, pending migration, this
 * device not yet approved, then the full list. The row buttons copy a row into local `action`
 * state, which opens a single confirmation dialog. The dialog's checkbox must be ticked before the
 * view model's approve or revoke call can run. MlsFingerprint formats every code the panel shows.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Panel for the account's MLS device directory. In compact mode it only
// announces pending logins; otherwise it handles the migration from old keys,
// shows this device's code while it waits for approval, and lets an approved
// device approve or revoke the others after a confirmation dialog.
@Composable
fun MlsDevicePanel(
    vm: CyradexViewModel,
    compact: Boolean = false,
    onManage: () -> Unit = {},
) {
    if (!vm.mlsEnabled) return
    // A missing directory or a missing "devices" array gives an empty list through orEmpty.
    val rows = vm.mlsDirectory?.optJSONArray("devices")?.let { devices ->
        (0 until devices.length()).map { devices.getJSONObject(it) }
    }.orEmpty()
    val pending = rows.filter { it.getString("status") == "pending" }
    var action by remember { mutableStateOf<JSONObject?>(null) }
    var approving by remember { mutableStateOf(false) }
    val migration = vm.mlsMigrationRoot
    // Keyed on the migration fingerprint, so a new fingerprint, or the migration disappearing,
    // resets the checkbox to unticked.
    var migrated by remember(migration?.optString("fingerprint")) { mutableStateOf(false) }
    // Keyed on action and approving, so opening the dialog for another row, or switching between
    // approve and reject, clears any earlier confirmation.
    var confirmed by remember(action, approving) { mutableStateOf(false) }

    // The banner needs both compact mode and an approved device. An unapproved device in compact
    // mode falls through to the full card.
    if (compact && vm.mlsApproved) {
        // With no pending rows, the compact panel renders nothing at all.
        if (pending.isNotEmpty()) Card(Modifier.fillMaxWidth().padding(12.dp)) { Column(Modifier.padding(16.dp)) {
            Text("Новый вход в аккаунт", fontWeight = FontWeight.Bold)
            Text("Подтвердите только своё устройство")
            TextButton(onClick = onManage) { Text("Проверить") }
        } }
        return
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (vm.mlsApproved) "Защита и устройства" else "Подключение устройства",
                style = MaterialTheme.typography.titleMedium)
            if (migration != null) {
                Text("Проверьте основное устройство аккаунта перед переходом со старых ключей. Это не меняет уже сохранённый корень аккаунта.")
                MlsFingerprint(migration.getString("fingerprint"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = migrated, onCheckedChange = { migrated = it })
                    Text("Я проверил основное устройство", Modifier.weight(1f))
                }
                // The view model receives a fresh object parsed from the root's string form, not
                // mlsMigrationRoot itself. The button stays disabled until the box is ticked and
                // while the view model is busy.
                Button(
                    onClick = { vm.confirmMlsMigration(JSONObject(migration.toString())) },
                    enabled = migrated && !vm.busy,
                ) { Text("Подтвердить переход") }
                // Returning from the Column lambda hides the device list until the migration is
                // confirmed. The dialog below sits outside the card, so it is not affected.
                return@Column
            }
            if (!vm.mlsApproved) {
                Text("На ранее подключённом устройстве откройте «Настройки → Защита и устройства». Сравните код этого телефона и подтвердите вход.")
                // This device's row is found by matching the nested device id against
                // vm.mlsDeviceId. If there is no match, no code is shown.
                val current = rows.firstOrNull { it.getJSONObject("device").getString("id") == vm.mlsDeviceId }
                current?.let { MlsFingerprint(it.getJSONObject("device").getString("fingerprint")) }
                // While the directory has no rows, the view model's notice is shown, with the
                // setup text as a fallback when the notice is blank.
                if (rows.isEmpty()) Text(vm.notice.ifBlank { "Настраиваем защиту устройства…" },
                    style = MaterialTheme.typography.bodySmall)
                Text("Подключение продолжится автоматически после подтверждения.",
                    style = MaterialTheme.typography.bodySmall)
                return@Column
            }
            // Revoked devices are hidden. Pending and approved devices stay in directory order.
            rows.filter { it.getString("status") != "revoked" }.forEach { row ->
                val device = row.getJSONObject("device")
                val isPending = row.getString("status") == "pending"
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        row.getString("deviceName") +
                            if (device.getString("id") == vm.mlsDeviceId) " · этот телефон" else "",
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (isPending) "Ожидает подтверждения"
                        else if (row.optBoolean("active")) "Подключено" else "Не в сети",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        // The stored row is a copy, so the dialog keeps the data captured at click
                        // time. approving becomes true only for a pending row. "Просмотр" on an
                        // approved row sets it false, which opens the revoke dialog.
                        TextButton(
                            onClick = { action = JSONObject(row.toString()); approving = isPending },
                            enabled = !vm.busy,
                        ) { Text(if (isPending) "Проверить" else "Просмотр") }
                        // Rejecting a pending row uses the same dialog in revoke mode.
                        if (isPending) TextButton(
                            onClick = { action = JSONObject(row.toString()); approving = false },
                            enabled = !vm.busy,
                        ) { Text("Отклонить") }
                    }
                }
            }
        }
    }

    // Tapping outside the dialog does nothing while the view model is busy. Confirming calls
    // approve or revoke with the captured row and then clears action at once, without waiting for
    // the call's outcome.
    action?.let { row ->
        AlertDialog(
            onDismissRequest = { if (!vm.busy) action = null },
            title = { Text(if (approving) "Подключить устройство?" else "Отключить устройство?") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(row.getString("deviceName"))
                MlsFingerprint(row.getJSONObject("device").getString("fingerprint"))
                Text(if (approving)
                    "Сравните код с кодом на добавляемом устройстве. Не подтверждайте незнакомый вход."
                else "Доступ к новым сообщениям и звонкам будет закрыт. Локальная история на отключённом устройстве может сохраниться.")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = confirmed, onCheckedChange = { confirmed = it },
                        Modifier.testTag("mls-device-confirm"))
                    Text(if (approving) "Это моё устройство, коды совпадают"
                        else "Подтверждаю отключение", Modifier.weight(1f))
                }
            } },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (approving) vm.approveMlsDevice(row) else vm.revokeMlsDevice(row)
                        action = null
                    },
                    enabled = confirmed && !vm.busy,
                ) { Text(if (approving) "Подключить" else "Отключить") }
            },
            dismissButton = { TextButton(onClick = { action = null }, enabled = !vm.busy) { Text("Отмена") } },
        )
    }
}

@Composable
private fun MlsFingerprint(fingerprint: String) {
    // The code is split into blocks of four characters: "abcdefghij" becomes "abcd efgh ij".
    // SelectionContainer lets the user select and copy it.
    SelectionContainer {
        Text(
            fingerprint.chunked(4).joinToString(" "),
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
        )
    }
}
