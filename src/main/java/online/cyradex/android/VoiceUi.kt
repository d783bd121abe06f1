/*
 * Builds the voice message UI on the view model: a waveform canvas, a per-clip player, and a
 * composer that records, lists drafts and finishes recordings. VoicePlayer creates a MediaPlayer
 * lazily on first play and guards it with audio focus and the VoicePlayback slot. It polls the
 * position every 200 ms and writes it to the view model. VoiceComposer keeps its recording flags
 * in state holders shared with voiceComposerStart, voiceComposerFinish and the microphone and
 * disposal classes. A 100 ms loop samples duration and amplitude while recording is true.
 */
package online.cyradex.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the recorder's start on the IO dispatcher so blocking setup stays off the main thread.
 * Exceptions reach the caller.
 */
internal suspend fun startRecording(recorder: OpusRecorder): Unit = withContext(Dispatchers.IO) { recorder.start() }

/**
 * Draws a 36 dp strip with one rounded bar per sample. A tap reports its position as a fraction of
 * the width, clamped to 0..1, so 150 px on a 300 px canvas seeks to 0.5.
 */
@Composable
internal fun Waveform(wave: List<Int>, progress: Float, modifier: Modifier = Modifier, seek: (Float) -> Unit = {}) {
    val active = MaterialTheme.colorScheme.primary
    val idle = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Canvas(
        modifier
            .height(36.dp)
            .pointerInput(Unit) {
                detectTapGestures { seek((it.x / size.width).coerceIn(0f, 1f)) }
            }
    ) {
        // Each sample gets an equal slot, so 300 px and 48 samples give 6.25 px slots. Coercing
        // the count to at least 1 avoids dividing by zero, and an empty list draws nothing.
        val bar = size.width / wave.size.coerceAtLeast(1)
        // Samples are clamped to 0..255 and scaled to the height, so 128 fills about half of it.
        wave.forEachIndexed { index, raw ->
            val h = size.height * (raw.coerceIn(0, 255) / 255f)
            // Each bar is at least 3 dp tall, centered vertically, and 55% of its slot wide (at
            // least 1 px), which leaves a gap. A bar is active while its index fraction is below
            // progress: bar 24 of 48 turns active once progress passes 0.5.
            drawRoundRect(
                if (index.toFloat() / wave.size < progress) active else idle,
                Offset(index * bar, (size.height - h.coerceAtLeast(3.dp.toPx())) / 2),
                Size((bar * 0.55f).coerceAtLeast(1f), h.coerceAtLeast(3.dp.toPx())),
                CornerRadius(3f)
            )
        }
    }
}

/**
 * Shows a play and pause button, a seekable waveform, a duration label and a speed toggle for one
 * clip. The position is seeded from the view model and written back to it, so reopening a clip
 * resumes where it stopped.
 */
@Composable
fun VoicePlayer(clip: VoiceClip, vm: CyradexViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audio = remember { context.getSystemService(AudioManager::class.java)!! }
    val focusState = remember { mutableStateOf<AudioFocusRequest?>(null) }
    var focus by focusState
    // The player and the cached source are keyed on clip.id, so a different clip starts with
    // neither. The focus request is not keyed.
    val playerState = remember(clip.id) { mutableStateOf<MediaPlayer?>(null) }
    var player by playerState
    val sourceState = remember(clip.id) { mutableStateOf<File?>(null) }
    var source by sourceState
    var loading by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var position by remember { mutableIntStateOf(vm.voicePosition(clip.id)) }
    var speed by remember { mutableFloatStateOf(1f) }
    // Lets the disposable read the latest position at dispose time rather than the value captured
    // when the effect ran.
    val positionState = rememberUpdatedState(position)

    fun releaseFocus() = abandonFocus(focusState, audio)

    // Replaces any earlier request with a transient-gain request for speech and returns whether
    // the system granted it.
    fun requestFocus(): Boolean {
        releaseFocus()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                if (change <= AudioManager.AUDIOFOCUS_LOSS) {
                    // AUDIOFOCUS_LOSS and both transient-loss constants are at most
                    // AUDIOFOCUS_LOSS, so any focus loss pauses the player and saves its position.
                    // runCatching absorbs exceptions from pause or currentPosition.
                    player?.let {
                        runCatching {
                            it.pause(); position = it.currentPosition
                            vm.saveVoicePosition(clip.id, position)
                        }
                    }
                    playing = false
                }
            }
            .build()
        focus = request
        return audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    // Toggles playback. On first use it creates and prepares the player. If the player is playing
    // it pauses it. Otherwise it hands the player to VoicePlayback, takes focus and starts from
    // the saved position at the chosen speed.
    fun play() {
        // Ignores taps while preparation runs, so two players are not created.
        if (loading) return
        scope.launch {
            try {
                if (player == null) {
                    loading = true
                    // The view model supplies the file to play. It is stored in sourceState, which
                    // prepareVoicePlayer receives and which the error path and disposal delete.
                    source = vm.prepareVoice(clip)
                    val created = MediaPlayer().apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        // Preparation runs on IO. A failure releases this unfinished player before
                        // rethrowing, so the outer handler only cleans up what was assigned.
                        try {
                            withContext(Dispatchers.IO) { prepareVoicePlayer(this@apply, sourceState) }
                        } catch (failure: Throwable) {
                            release(); throw failure
                        }
                        // Completion sets the position to the full duration. This marks the clip
                        // as listened and makes the next play restart from zero.
                        setOnCompletionListener {
                            position = clip.duration.toInt()
                            vm.saveVoicePosition(clip.id, position)
                            playing = false
                            releaseFocus(); vm.voiceCompleted(clip.id)
                        }
                    }
                    player = created
                    loading = false
                }
                val current = player!!
                if (current.isPlaying) {
                    current.pause(); playing = false; releaseFocus()
                    vm.saveVoicePosition(clip.id, current.currentPosition)
                    return@launch
                }
                // Hands this player and the releaseFocus callback to VoicePlayback. Disposal stops
                // VoicePlayback only while its current player is this one.
                VoicePlayback.claim(current) { releaseFocus() }
                // Without granted focus the clip stays paused and a short toast says the audio is
                // busy.
                if (!requestFocus()) {
                    Toast.makeText(context, "Звук занят другим приложением", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Being within 100 ms of the end counts as finished, so with a 5000 ms player,
                // position 4950 becomes 0.
                if (position >= current.duration - 100) position = 0
                // Speed is applied right before start, which is how a speed chosen while paused
                // takes effect.
                current.seekTo(position); current.playbackParams = current.playbackParams.setSpeed(speed)
                current.start(); playing = true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Any other failure returns to the no-player state. Focus, player and cached file
                // are dropped, so the next tap prepares again from scratch.
                loading = false; releaseFocus(); player?.release(); player = null
                source?.delete(); source = null
                Toast.makeText(
                    context,
                    "Не удалось открыть запись. Проверьте соединение",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // When the view model asks for this clip, the request is consumed before playing so it does
    // not start playback a second time.
    LaunchedEffect(vm.requestedVoiceId) {
        if (vm.requestedVoiceId == clip.id) {
            vm.consumeVoiceRequest()
            play()
        }
    }
    // Restarts whenever the player or the playing flag changes, and runs only while playing,
    // sampling every 200 ms.
    LaunchedEffect(player, playing) {
        if (!playing) return@LaunchedEffect
        delay(200)
        while (true) {
            val current = player ?: break
            // A player that stopped by itself clears playing and ends the loop.
            if (!current.isPlaying) {
                playing = false; break
            }
            position = current.currentPosition
            // Writes to the view model only when the whole second changes: moving from 1800 to
            // 2100 ms saves, 1800 to 1990 does not.
            if (position / 1000 != vm.voicePosition(clip.id) / 1000) {
                vm.saveVoicePosition(clip.id, position)
            }
            if (!playing) break
            delay(200)
        }
    }
    // The player, the focus request and the cached file all go away with the composable.
    DisposableEffect(clip.id) { VoicePlayerDisposable(vm, clip, positionState, playerState, focusState, audio, sourceState) }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilledIconButton(
            onClick = { play() },
            enabled = !loading,
            modifier = Modifier.size(44.dp),
            shape = CircleShape
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(19.dp), strokeWidth = 2.dp)
            else AppMark(
                if (playing) Mark.PAUSE else Mark.PLAY,
                if (playing) "Пауза" else "Прослушать голосовое",
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
        Column(
            Modifier
                .weight(1f)
                .widthIn(min = 70.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Progress is position over duration. A tap on the wave seeks any existing player and
            // stores the new position, so 0.25 of an 8000 ms clip gives 2000 ms.
            Waveform(
                clip.wave,
                position.toFloat() / clip.duration.toFloat(),
                Modifier.fillMaxWidth(),
                seek = {
                    position = (clip.duration * it).toInt()
                    player?.seekTo(position)
                    vm.saveVoicePosition(clip.id, position)
                })
            // A clip counts as listened within 200 ms of its end. The label below shows m:ss, so
            // 75000 ms reads 1:15.
            val listened = if (position >= clip.duration - 200) " · прослушано" else ""
            Text(
                "${clip.duration / 60000}:${(clip.duration / 1000 % 60).toString().padStart(2, '0')}$listened",
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Cycles 1, 1.5, 2 and back to 1. A playing player changes speed at once; otherwise play
        // applies the speed at the next start.
        TextButton(onClick = {
            speed = when (speed) {
                1f -> 1.5f
                1.5f -> 2f
                else -> 1f
            }
            player?.takeIf { it.isPlaying }?.let { it.playbackParams = it.playbackParams.setSpeed(speed) }
        }, modifier = Modifier.width(48.dp), contentPadding = PaddingValues(6.dp)) {
            Text(
                (when (speed) { 1f -> "1"; 2f -> "2"; else -> "1.5" }) + "×",
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Wraps the chat input area. It lists this chat's voice drafts with players, and shows the
 * recording panel and a progress bar while finishing. It passes the microphone button and the
 * recording flag to content, so the caller places the button.
 */
@Composable
fun VoiceComposer(
    chat: String,
    vm: CyradexViewModel,
    content: @Composable (@Composable () -> Unit, Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    val recorder = remember(chat) { OpusRecorder(context) }
    // Each flag is kept both as a holder and as a delegated variable, so the same holder can be
    // passed to the helper classes and functions.
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    val lockedState = remember { mutableStateOf(false) }
    var locked by lockedState
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    val finishingState = remember { mutableStateOf(false) }
    var finishing by finishingState
    val elapsedState = remember { mutableLongStateOf(0) }
    var elapsed by elapsedState
    val startJobState = remember { mutableStateOf<Job?>(null) }
    var startJob by startJobState
    val wave = remember { mutableStateListOf<Int>() }
    // The permission result only shows a toast. Recording does not start here, so after granting,
    // the user taps again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        Toast.makeText(
            context,
            if (allowed) "Микрофон разрешён. Нажмите «Записать голосовое»" else "Для записи разрешите доступ к микрофону",
            Toast.LENGTH_LONG
        ).show()
    }
    // Ends the recording once: it returns if none is running or one is already finishing. It
    // clears the flags and raises finishing before handing a copy of the wave to the view model,
    // whose callback lowers finishing.
    fun finish(send: Boolean, cancel: Boolean = false) {
        if (!recording || finishing) return
        recording = false; locked = false; paused = false; finishing = true
        vm.finishRecording(chat, recorder, startJob, wave.toList(), send, cancel) {
            finishing = false
        }
    }
    // While recording, this runs every 100 ms: it reads the elapsed duration and, unless paused,
    // appends one amplitude sample to the wave.
    LaunchedEffect(recording) {
        if (!recording) return@LaunchedEffect
        delay(100)
        while (true) {
            elapsed = recorder.duration()
            if (!paused) wave += recorder.amplitude()
            // Close the recording just before the five-minute mark
            if (elapsed >= 299_500L) finish(send = false)
            // finish clears recording, so the loop also stops right after the time-limit finish.
            if (!recording) break
            delay(100)
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Going to ON_STOP finishes without sending. The disposable removes the observer and finishes
    // any running recording when chat or lifecycle changes or the composer leaves.
    DisposableEffect(chat, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && recording) finish(false)
        }
        lifecycle.addObserver(observer)
        VoiceComposerDisposable(lifecycle, observer, recordingState, vm, chat, recorder, wave, finishingState, lockedState, pausedState, startJobState)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only this chat's drafts are shown. Each is keyed by id, so its player keeps its state
        // when other drafts are added or removed.
        val drafts = vm.voiceDrafts.filter { it.chat == chat }
        if (drafts.isNotEmpty()) {
            Column(
                Modifier
                    .padding(horizontal = 12.dp)
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                drafts.forEach { draft ->
                    key(draft.id) {
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 6.dp),
                            shape = RoundedCornerShape(24.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh
                        ) {
                            Column(
                                Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    AppMark(
                                        Mark.MIC,
                                        null,
                                        modifier = Modifier.size(15.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    Text(
                                        if (draft.sendRequested) "В очереди отправки" else "Прослушать перед отправкой",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                VoicePlayer(draft, vm)
                                if (vm.verificationDevices.isNotEmpty()) {
                                    Text(
                                        "Сверьте коды устройств кнопкой «Коды»",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Deleting is blocked while the view model is busy or once
                                    // sending was requested. Sending is disabled only for a draft
                                    // that is already queued while the view model is busy.
                                    IconButton(
                                        onClick = { vm.deleteVoiceDraft(draft) },
                                        enabled = !vm.busy && !draft.sendRequested
                                    ) { AppMark(Mark.DELETE, "Удалить запись") }
                                    Button(
                                        onClick = { vm.sendVoices(chat, draft.id) },
                                        enabled = !draft.sendRequested || !vm.busy,
                                        shape = CircleShape,
                                        contentPadding = PaddingValues(
                                            horizontal = 16.dp, vertical = 10.dp
                                        )
                                    ) {
                                        VoiceSendLabel(draft).run { invoke() }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Panel actions arrive as (send, cancel, pause). Pause flips the composer's paused flag,
        // which stops amplitude sampling. Cancel finishes without sending, and the remaining case
        // finishes with send.
        if (recording) Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            VoiceControls(recorder, wave, elapsed) { send, cancel, pause ->
                when {
                    pause -> paused = !paused
                    cancel -> finish(send = false, cancel = true)
                    else -> finish(send = true, cancel = false)
                }
            }
        }
        if (finishing) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // content receives the microphone button as a composable together with whether recording
        // is running.
        content({
            VoiceMicrophoneContent(vm, chat, recorder, context, permission, scope, density, recordingState, wave, finishingState, lockedState, pausedState, startJobState, elapsedState).invoke()
        }, recording)
    }
}


/**
 * Starts a recording only when none is running or finishing, the microphone permission is granted
 * and no call UI is active. A missing permission launches the request and returns.
 */
internal fun voiceComposerStart(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    wave: SnapshotStateList<Int>,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    elapsed: MutableLongState,
    locked: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    recorder: OpusRecorder,
    startJob: MutableState<Job?>,
) {
    if (recording.value || finishing.value) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // A non-null ui value in CallRuntime is treated as a call in progress, which blocks recording.
    if (CallRuntime.get(context).ui.value != null) {
        Toast.makeText(context, "Завершите звонок перед записью голосового", Toast.LENGTH_LONG).show()
        return
    }
    // Stops clip playback and resets the wave and timer. locked is set true, so a tap-started
    // recording shows the stop mark.
    VoicePlayback.stop(); wave.clear(); elapsed.value = 0; locked.value = true; paused.value = false
    // recording turns true before the recorder starts, so the UI and the sampling loop begin at
    // once and a second tap stops at the guard.
    recording.value = true
    // The job is kept so that finishing can pass it to the view model while start may still be
    // running.
    startJob.value = scope.launch {
        try {
            startRecording(recorder)
        } catch (cancelled: CancellationException) {
            recorder.cancel(); throw cancelled
        } catch (_: Exception) {
            // Any other start failure rolls recording back and tells the user to check the
            // microphone.
            recording.value = false
            Toast.makeText(context, "Не удалось начать запись. Проверьте доступ к микрофону", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Forwards to finishVoice with confirm false. autoStop is true only when neither discard nor
 * cancel is set.
 */
internal fun voiceComposerFinish(
    vm: CyradexViewModel,
    chat: String,
    recorder: OpusRecorder,
    wave: SnapshotStateList<Int>,
    recording: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    startJob: MutableState<Job?>,
    discard: Boolean,
    cancel: Boolean = false,
) = vm.finishVoice(chat, recorder, wave, recording, finishing, locked, paused, startJob, confirm = false, autoStop = !discard && !cancel)

// The recording panel: timer, live wave, cancel, pause or resume, and send.
@Composable
internal fun VoiceControls(recorder: OpusRecorder, wave: List<Int>, elapsed: Long, action: (Boolean, Boolean, Boolean) -> Unit) {
    // A separate paused flag, remembered per recorder, drives only the icon. It takes the value
    // pauseResume returns, and if that call throws, runCatching skips both the update and the
    // action.
    val paused = remember(recorder) { mutableStateOf(false) }
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        IconButton({ action(false, true, false) }) { AppMark(Mark.DELETE, "Удалить запись") }
        Text("${elapsed / 60000}:${(elapsed / 1000 % 60).toString().padStart(2, '0')}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
        // The last 48 samples are divided by 128 before Waveform clamps them to 0..255, so samples
        // of 32640 or more draw full height. Progress 1 makes every bar active, and an empty wave
        // shows one flat bar.
        Waveform(wave.takeLast(48).map { it / 128 }.ifEmpty { listOf(0) }, 1f, Modifier.weight(1f))
        IconButton({ runCatching { paused.value = recorder.pauseResume(); action(false, false, true) } }) { VoicePlayPauseMark(paused)() }
        FilledIconButton({ action(true, false, false) }, shape = CircleShape) {
            AppMark(Mark.SEND, "Отправить голосовое", tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * Abandons the stored request if there is one and clears the holder, so a repeat call does nothing
 * until a new request is stored.
 */
internal fun abandonFocus(focus: MutableState<AudioFocusRequest?>, audio: AudioManager) {
    focus.value?.let(audio::abandonAudioFocusRequest)
    focus.value = null
}
