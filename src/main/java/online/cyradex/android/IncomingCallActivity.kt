/*
 * Shows an incoming-call screen over the lock screen and lets the user answer or reject only after
 * the server confirms the call. onCreate reads the session, the owner's profile and the chat list
 * from LocalVault. A Compose effect then re-fetches calls/{id} on each realtime event, keeping the
 * call while the owner is still invited and it is ringing or active. Once CallRuntime publishes a
 * ui value the activity shows CallScreen, and it finishes when that value later returns to null.
 * Picture-in-picture state is copied into CallRuntime at creation and on each change.
 */
package online.cyradex.android

import android.app.NotificationManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class IncomingCallActivity : ComponentActivity() {
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors each picture-in-picture transition into the shared runtime flag; onCreate seeds
        // the starting value because this callback only reports changes.
        CallRuntime.get(this).pictureInPicture.value = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CallRuntime.get(this).pictureInPicture.value = isInPictureInPictureMode
        // Without a callId extra there is no call to verify, so the activity closes at once;
        // `return finish()` compiles because finish returns Unit.
        val id = intent.getStringExtra("callId") ?: return finish()
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        enableEdgeToEdge()
        val vault = LocalVault(this)
        // Every API request needs this session token, so its absence ends the activity before any
        // UI is set.
        val session = vault.read("session") ?: return finish()
        val owner = JSONObject(vault.read("me") ?: "{}").optString("id")
        // A malformed chat list becomes an empty list, which makes the caller name fall back to
        // "CYRADEX" instead of crashing.
        val contacts = runCatching { JSONArray(vault.read("chats") ?: "[]").chats() }.getOrDefault(emptyList())
        setContent {
            val runtime = remember { CallRuntime.get(this@IncomingCallActivity) }
            val ui by runtime.ui.collectAsState()
            var call by remember { mutableStateOf<JSONObject?>(null) }
            var failed by remember { mutableStateOf(false) }
            var hadCall by remember { mutableStateOf(false) }
            // Set when the activity was launched with the ANSWER_CALL action; it answers
            // automatically once the call is verified.
            var autoAnswer by remember { mutableStateOf(intent.action == "ANSWER_CALL") }
            val permission = rememberCallPermissions()
            val scope = rememberCoroutineScope()
            val name = contacts.find { it.peerId == call?.optString("callerId") }?.username?.let { "@$it" } ?: "CYRADEX"
            LaunchedEffect(id) {
                // Backoff between reconnects runs 1s, 2s, 4s, 8s and then stays at 10s, all inside
                // a 50-second overall limit.
                var delayMs = 1_000L
                withTimeoutOrNull(50_000) {
                    // Re-check the call on every realtime hint; reconnect with backoff on failures.
                    while (runtime.ui.value == null && !hadCall) {
                        try {
                            RealtimeUpdates.events(session).collect {
                                // After the runtime holds a call UI, further events are ignored
                                // rather than re-fetching the call.
                                if (runtime.ui.value != null) return@collect
                                val item = JSONObject(Api().request("calls/$id", token = session))
                                val participants = item.optJSONArray("participants")
                                // With a participants array the owner must have an entry in state
                                // "invited"; without one, the older calleeId plus "ringing" check
                                // is used.
                                val invited = participants?.let { (0 until participants.length()).any {
                                    val entry = participants.getJSONObject(it)
                                    entry.optString("userId") == owner && entry.optString("state") == "invited"
                                } } ?: (item.optString("calleeId") == owner && item.optString("state") == "ringing")
                                // Any response that does not pass both checks clears the call
                                // notification and closes the screen.
                                if (invited && item.optString("state") in listOf("ringing", "active")) {
                                    failed = false
                                    call = item
                                    // A successful check resets the backoff so the next failure
                                    // waits only one second.
                                    delayMs = 1_000
                                } else {
                                    getSystemService(NotificationManager::class.java)!!.cancel(id.hashCode())
                                    finish()
                                }
                            }
                        } catch (error: CancellationException) {
                            // Rethrown so that the 50-second timeout and leaving composition stop
                            // the loop instead of being counted as connection failures.
                            throw error
                        } catch (error: ApiFailure) {
                            // These statuses mean the call cannot be reached, so retrying stops;
                            // leaving the timeout block still runs the cleanup check below.
                            if (error.status in listOf(401, 403, 404)) {
                                finish()
                                return@withTimeoutOrNull
                            }
                            failed = true
                        } catch (error: Exception) {
                            failed = true
                        }
                        // Reached when the event stream ends or fails; waits before subscribing
                        // again.
                        delay(delayMs)
                        delayMs = minOf(delayMs * 2, 10_000L)
                    }
                }
                // If the limit expires with no call shown, the notification is cleared and the
                // activity closes.
                if (runtime.ui.value == null && !hadCall) {
                    getSystemService(NotificationManager::class.java)!!.cancel(id.hashCode())
                    finish()
                }
            }
            // hadCall separates "not answered yet" from "call ended", so a null ui closes the
            // screen only after a call was shown.
            LaunchedEffect(ui) {
                if (ui != null) {
                    hadCall = true
                } else if (hadCall) {
                    finish()
                }
            }
            // Keyed on the call id, so auto-answer fires once the call is verified; clearing the
            // flag stops later re-checks from answering again.
            LaunchedEffect(call?.optString("id")) {
                val value = call ?: return@LaunchedEffect
                if (autoAnswer) {
                    autoAnswer = false
                    permission(value.getBoolean("video")) { runtime.answer(value, name) }
                }
            }
            MaterialTheme(cyradexColors(true)) {
                ui?.let {
                    CallScreen(runtime, it, emptyList())
                } ?: Column(
                    Modifier.fillMaxSize().background(Color(0xFF102C26)).safeDrawingPadding().padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(name, color = Color.White, fontSize = 32.sp)
                    Text(
                        when {
                            // A connection failure takes precedence over the other states, so the
                            // user sees it even after the call was verified.
                            failed -> "Проверяем соединение…"
                            call == null -> "Проверяем вызов…"
                            call?.optBoolean("video") == true -> "Входящий видеозвонок"
                            else -> "Входящий аудиозвонок"
                        },
                        Modifier.padding(24.dp),
                        color = Color(0xFFD1F58B),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // Failures of the reject request are swallowed so the
                                    // notification is still cancelled and the activity still
                                    // closes.
                                    runCatching { Api().request("calls/$id/action", "POST", JSONObject().put("action", "reject"), session) }
                                    getSystemService(NotificationManager::class.java)!!.cancel(id.hashCode())
                                    finish()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC75148)),
                        ) { Text("Отклонить") }
                        // Disabled until the server has confirmed the call, because answering
                        // needs the fetched call object.
                        Button(
                            enabled = call != null,
                            onClick = {
                                val value = call ?: return@Button
                                permission(value.optBoolean("video")) { runtime.answer(value, name) }
                            },
                        ) { Text("Ответить") }
                    }
                }
            }
        }
    }
}
