/*
 * Renders the screen of an active LiveKit call and forwards the user's actions to CallRuntime.
 * Call state comes from the CallUi argument and from the runtime's flows: picture-in-picture,
 * audio endpoints and metrics. Video tracks are read from runtime.room and looked up again only
 * when ui.revision, the room or, for the local track, ui.video changes. Turning video on goes
 * through the function from rememberCallPermissions, which runs the action at once when
 * permissions are granted, or after the system request succeeds. Which dialog is open is kept in
 * local remembered flags.
 */
package online.cyradex.android

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.SystemClock
import android.util.Rational
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns a function (video, action). It requests any missing call permissions and runs action
 * only when the microphone is granted, and the camera too if video is true.
 */
@Composable
fun rememberCallPermissions(): (Boolean, () -> Unit) -> Unit {
    val context = LocalContext.current
    // pending holds the action while the system permission dialog is open. needsCamera tells the
    // result callback whether the camera also has to be granted.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    var needsCamera by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result is judged by allowed(), not by the result map, so a denied notification
        // permission alone does not block the call. The toast asks for the microphone and, for
        // video, the camera.
        if (allowed(context, needsCamera)) pending?.invoke() else Toast.makeText(context, "Для звонка разрешите доступ к микрофону${if (needsCamera) " и камере" else ""}", Toast.LENGTH_LONG).show()
        // Cleared after either outcome, so a later permission result cannot run an old action.
        pending = null
    }
    // Keyed on context and launcher, so recompositions get the same lambda while neither changes.
    return remember(context, launcher) { { video, action ->
        needsCamera = video
        pending = action
        val required = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
            // Notifications are requested only on API 33 and above.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only ungranted permissions are requested. For example, a video call with the microphone
        // already granted asks only for CAMERA, plus POST_NOTIFICATIONS if that is missing.
        val missing = required.filter { ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        // On the immediate path pending is reset, so the launcher callback cannot invoke this
        // action a second time.
        if (missing.isEmpty()) { pending = null; action() } else launcher.launch(missing.toTypedArray())
    } }
}

/**
 * True when RECORD_AUDIO is granted and, if video is true, CAMERA is granted too.
 */
private fun allowed(context: Context, video: Boolean) = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
    (!video || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED)

@Composable private fun VideoSurface(room: Room, track: VideoTrack?, modifier: Modifier) {
    // A null track composes nothing, which leaves the space empty.
    if (track == null) return
    // Because update is empty, only key(track) makes a changed track get a fresh renderer through
    // factory. Without it the old TextureViewRenderer would stay attached to the previous track.
    key(track) {
        // When the view leaves composition, the renderer is detached from the track and then
        // released.
        AndroidView(modifier = modifier, factory = { TextureViewRenderer(it).also { renderer -> room.initVideoRenderer(renderer); track.addRenderer(renderer) } }, update = {}, onRelease = { renderer -> track.removeRenderer(renderer); renderer.release() })
    }
}

/**
 * Draws one of two layouts. The minimal one shows only video, for picture-in-picture or when the
 * controls are hidden. The full one adds the control column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun CallScreen(runtime: CallRuntime, ui: CallUi, contacts: List<RemoteChat>) {
    val context = LocalContext.current
    val pictureInPicture by runtime.pictureInPicture.collectAsState()
    // Animates between 0 and 1 while the remote side speaks. This moves the avatar border from 1
    // to 5 dp and its alpha from 0.2 to 0.8.
    val activePulse by animateFloatAsState(if (ui.remoteSpeaking) 1f else 0f, label = "Remote voice activity")
    val scope = rememberCoroutineScope()
    val permission = rememberCallPermissions()
    var showRoutes by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    var showQuality by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    // Index into remoteVideos. If it falls out of range after participants leave, the first track
    // is shown instead.
    var selectedVideo by remember { mutableIntStateOf(0) }
    // Only a tap on the background toggles this, and only while a remote video exists.
    var controlsVisible by remember { mutableStateOf(true) }
    // Elapsed call time in whole seconds, updated by the effect below.
    var duration by remember { mutableLongStateOf(0L) }
    // Screen sharing starts only on RESULT_OK with non-null data. Cancelling the system prompt
    // does nothing.
    val screenShare = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) result.data?.let(runtime::screenShare)
    }
    val endpoints by runtime.endpoints.collectAsState()
    val currentEndpoint by runtime.currentEndpoint.collectAsState()
    val metrics by runtime.metrics.collectAsState()
    // The route dialog opens whether BLUETOOTH_CONNECT was granted or not.
    val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        showRoutes = true
    }
    // Restarts whenever connectedAt changes and does not loop while it is 0. For example,
    // connectedAt 65 400 ms before now gives duration 65.
    LaunchedEffect(ui.connectedAt) { while (ui.connectedAt != 0L) { duration = (SystemClock.elapsedRealtime() - ui.connectedAt) / 1000; delay(1_000) } }
    val room = runtime.room
    // Collects every VideoTrack published by every remote participant, in map order. Publications
    // whose track is not a VideoTrack are skipped.
    val remoteVideos = remember(ui.revision, room) { room?.remoteParticipants?.values?.flatMap { it.videoTrackPublications.mapNotNull { (_, track) -> track as? VideoTrack } }.orEmpty() }
    val remoteVideo = remoteVideos.getOrNull(selectedVideo) ?: remoteVideos.firstOrNull()
    // The first local video track, or null when the camera is off or there is no room.
    val localVideo = remember(ui.revision, ui.video, room) { room?.localParticipant?.videoTrackPublications?.mapNotNull { it.second as? VideoTrack }?.firstOrNull() }
    Box(Modifier.fillMaxSize().background(Color(0xFF102C26)).clickable(enabled = remoteVideo != null) { controlsVisible = !controlsVisible }, contentAlignment = Alignment.TopStart) {
        if (room != null) VideoSurface(room, remoteVideo, Modifier.fillMaxSize())
        // Minimal mode: only the video surfaces, and in PiP nothing else at all.
        if (pictureInPicture || (!controlsVisible && remoteVideo != null)) {
            if (room != null && localVideo != null) {
                // In PiP with no remote video, the local track fills the window. Otherwise it is a
                // corner tile of 60×90 dp in PiP or 100×155 dp.
                VideoSurface(
                    room,
                    localVideo,
                    if (pictureInPicture && remoteVideo == null) Modifier.fillMaxSize() else Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(if (pictureInPicture) 4.dp else 16.dp)
                        .width(if (pictureInPicture) 60.dp else 100.dp)
                        .height(if (pictureInPicture) 90.dp else 155.dp)
                        .clip(RoundedCornerShape(14.dp)),
                )
            }
            // Outside PiP, this is the only way back to the controls, because the background tap
            // just toggles them.
            if (!pictureInPicture) TextButton(onClick = { controlsVisible = true }, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()) { Text("Показать элементы управления") }
            // Skips the control column. The dialogs below the Box are still composed.
            return@Box
        }
        Column(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(.35f), Color.Transparent, Color.Black.copy(.8f)))).statusBarsPadding().navigationBarsPadding().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { showDiagnostics = !showDiagnostics }) { Text("i") }
                // Offered only during video calls. If the context is not an Activity, the tap does
                // nothing.
                if (ui.video) TextButton(onClick = {
                    val activity = context as? Activity
                    activity?.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
                }) { Text("PiP") }
            }
            Spacer(Modifier.weight(1f))
            // The avatar appears only without remote video and pulses with remote speech.
            if (remoteVideo == null) {
                Surface(Modifier.size(112.dp).border((1 + activePulse * 4).dp, Color(0xFFD1F58B).copy(alpha = .2f + activePulse * .6f), CircleShape), shape = CircleShape, color = Color(0xFF315E4B)) {
                    // Initials: drops a leading "@", then takes two characters uppercased, so
                    // "@anna" becomes "AN".
                    Box(contentAlignment = Alignment.Center) { Text(ui.name.removePrefix("@").take(2).uppercase(), fontSize = 38.sp, color = Color(0xFFD1F58B)) }
                }
                Spacer(Modifier.height(24.dp))
            }
            Text(ui.name, color = Color.White, fontSize = 28.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The on-hold label replaces the runtime status while ui.held is set.
            Text(if (ui.held) "На удержании" else ui.status, color = Color(0xFFD1F58B), modifier = Modifier.padding(10.dp))
            // Minutes, then seconds padded to two digits: 125 shows as "2:05".
            if (ui.connectedAt != 0L) Text("${duration / 60}:${(duration % 60).toString().padStart(2, '0')}", color = Color.White)
            if (ui.error.isNotBlank()) Text(ui.error, color = Color(0xFFFFD6C0))
            Spacer(Modifier.weight(1f))
            if (room != null && localVideo != null) VideoSurface(room, localVideo, Modifier.align(Alignment.End).width(100.dp).height(155.dp).clip(RoundedCornerShape(14.dp)))
            Text("Транспорт защищён · экспериментальная связь", color = Color(0xFFB0C6B5), fontSize = 10.sp, modifier = Modifier.padding(12.dp))
            // While an error is shown, all call controls are hidden and only the bottom button
            // remains.
            if (ui.error.isBlank()) {
                // The thumbnail strip appears only with two or more remote videos. Tapping one
                // makes it the full-screen track.
                if (room != null && remoteVideos.size > 1) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        remoteVideos.forEachIndexed { index, track -> VideoSurface(room, track, Modifier.width(100.dp).height(120.dp).clickable { selectedVideo = index }) }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { runtime.mute() }) { Text(if (ui.muted) "Микр. выкл." else "Микрофон", color = Color.White) }
                    // On API 31 and above, BLUETOOTH_CONNECT must be granted before the route list
                    // is shown.
                    OutlinedButton(onClick = {
                        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) bluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT) else showRoutes = true
                    }) { Text("♪ ▾", color = Color.White) }
                    // Turning video off calls runtime.camera() directly. Turning it on first
                    // checks microphone and camera permissions.
                    OutlinedButton(onClick = { if (ui.video) runtime.camera() else permission(true) { runtime.camera() } }) { Text(if (ui.video) "Без видео" else "Видео", color = Color.White) }
                }
                if (ui.video) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { TextButton(onClick = runtime::switchCamera) { Text("📷↺") }; TextButton(onClick = { showQuality = true }) { Text("720p ▾") } }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Inviting more participants is offered only on outgoing calls.
                    if (ui.outgoing) TextButton(onClick = { showInvite = true }) { Text("＋") }
                    // Opens the system screen-capture consent. The screenShare launcher handles
                    // the result.
                    TextButton(onClick = {
                        screenShare.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
                    }) { Text("↗□") }
                    TextButton(onClick = runtime::stopScreenShare) { Text("■") }
                }
            }
            // The same button hangs up, launched in the screen's coroutine scope, or dismisses the
            // current error.
            Button(onClick = { if (ui.error.isBlank()) scope.launch { runtime.hangUp() } else runtime.dismissError() }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(54.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC75148))) { Text(if (ui.error.isBlank()) "Завершить" else "Закрыть") }
        }
    }
    // Lists the contacts by username. Choosing one invites that user and closes the dialog.
    if (showInvite) AlertDialog(onDismissRequest = { showInvite = false }, confirmButton = { TextButton(onClick = { showInvite = false }) { Text("Отмена") } }, title = { Text("Добавить собеседника") }, text = { Column(Modifier.heightIn(max = 330.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) { contacts.forEach { chat -> TextButton(onClick = { runtime.invite(chat.username); showInvite = false }) { Text(chat.username) } } } })
    // Each endpoint closes the dialog after routing. The current one is marked with a check mark.
    if (showRoutes) AlertDialog(onDismissRequest = { showRoutes = false }, confirmButton = { TextButton(onClick = { showRoutes = false }) { Text("Закрыть") } }, title = { Text("Маршрут аудио") }, text = {
        Column(horizontalAlignment = Alignment.Start) { endpoints.forEach { route -> TextButton(onClick = { runtime.route(route); showRoutes = false }) { Text(if (route == currentEndpoint) "✓ ${route.name}" else route.name.toString()) } } }
    })
    // "Auto" passes null to runtime.quality. Every other entry passes one VideoProfile value.
    if (showQuality) AlertDialog(onDismissRequest = { showQuality = false }, confirmButton = {}, title = { Text("Качество видео") }, text = { Column(horizontalAlignment = Alignment.Start) { TextButton(onClick = { runtime.quality(null); showQuality = false }) { Text("Авто") }; VideoProfile.entries.forEach { profile -> TextButton(onClick = { runtime.quality(profile); showQuality = false }) { Text(profile.name) } } } })
    // Metrics that are null show as "—". Loss is formatted to one decimal place.
    if (showDiagnostics) AlertDialog(onDismissRequest = { showDiagnostics = false }, confirmButton = { TextButton(onClick = { showDiagnostics = false }) { Text("Закрыть") } }, title = { Text("Диагностика связи") }, text = {
        Text("RTT: ${metrics.rttMs ?: "—"} мс\nJitter: ${metrics.jitterMs ?: "—"} мс\nПотери: ${metrics.lossPercent?.let { String.format("%.1f", it) } ?: "—"}%\nДоступный битрейт: ${metrics.bitrateKbps ?: "—"} кбит/с\nFPS: ${metrics.fps ?: "—"}\nICE: ${metrics.candidateType}\nКачество: ${metrics.label}")
    })
}
