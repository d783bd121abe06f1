/*
 * Runs one process-wide call session. launch and answer only start the foreground call service
 * with the call's extras. begin, given that service and intent, sets the UI state, creates the
 * call on the server when outgoing, and runs the call body. All call state lives in one
 * MutableStateFlow of CallUi, where null means no call, and changes go through update. User
 * actions run on a main-thread scope against the current room and Telecom control. Room events
 * flow back into the same state through connectMediaCollector, and end tears everything down and
 * tells the server.
 */
package online.cyradex.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.telecom.DisconnectCause
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class CallRuntime private constructor(private val context: Context) {
  /**
   * SupervisorJob keeps one failed action from cancelling the others. Main.immediate runs launched
   * blocks at once when already on the main thread, so the mutable fields below are read and
   * written there.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Null means no call; launch, answer and dismissError depend on that.
   */
  internal val state = MutableStateFlow<CallUi?>(null)
  val ui = state.asStateFlow()
  val pendingAnswerId = MutableStateFlow<String?>(null)
  val pictureInPicture = MutableStateFlow(false)
  val endpoints = MutableStateFlow<List<CallEndpointCompat>>(emptyList())
  val currentEndpoint = MutableStateFlow<CallEndpointCompat?>(null)
  private val vault = LocalVault(context)
  internal val api = Api()
  private val smart = SmartConnection(context)
  val metrics: StateFlow<MediaMetrics> get() = smart.metrics
  var room: Room? = null
    private set
  private var eventsJob: Job? = null
  internal var peerGoneJob: Job? = null
  internal var control: CallControlScope? = null
  internal var service: CyradexCallService? = null
  private var job: Job? = null
  /**
   * Guards end against re-entry: a nested end, such as one reached from onDisconnect while end is
   * disconnecting the platform call, returns at once.
   */
  private var closing = false
  internal var sharing = false
  /**
   * Replaced with a fresh deferred on each begin, so a waiter never sees the previous call's
   * result.
   */
  internal var telecomReady = CompletableDeferred<Boolean>()

  /**
   * Throws IllegalStateException when no session is stored; the callers' catch blocks treat that
   * like any failed request.
   */
  internal fun token() = vault.read("session") ?: error("Войдите в аккаунт")

  /**
   * Does nothing when there is no call, so events arriving after end cannot bring the UI back.
   */
  internal fun update(block: (CallUi) -> CallUi) { state.value = state.value?.let(block) }

  fun launch(chat: RemoteChat, video: Boolean) {
    // Only one call at a time: ignored while a call's state exists.
    if (state.value != null) return
    ContextCompat.startForegroundService(context, Intent(context, CyradexCallService::class.java)
      .putExtra("chat", chat.id).putExtra("name", "@${chat.username}").putExtra("video", video))
  }

  /**
   * The JSON must hold id, chatId and video; otherwise getString or getBoolean throws before any
   * service starts.
   */
  fun answer(call: JSONObject, name: String) {
    if (state.value != null) return
    ContextCompat.startForegroundService(context, Intent(context, CyradexCallService::class.java)
      .putExtra("id", call.getString("id")).putExtra("chat", call.getString("chatId")).putExtra("name", name)
      .putExtra("video", call.getBoolean("video")).putExtra("incoming", true))
  }

  fun begin(host: CyradexCallService, intent: Intent) {
    // A second start intent is ignored while the call's job is running.
    if (job?.isActive == true) return
    service = host
    val incoming = intent.getBooleanExtra("incoming", false)
    // Outgoing calls get a new random id, while incoming ones reuse the id from the intent.
    val callId = intent.getStringExtra("id") ?: UUID.randomUUID().toString()
    // Without a chat id the service stops itself and no state is set.
    val chatId = intent.getStringExtra("chat") ?: return host.stopSelf()
    state.value = CallUi(callId, chatId, intent.getStringExtra("name") ?: "CYRADEX", "Подключение…", intent.getBooleanExtra("video", false), outgoing = !incoming)
    host.promote(false, false)
    telecomReady = CompletableDeferred()
    job = scope.launch {
      // Cancellation, as from end, is swallowed because teardown is already underway. Any other
      // failure, including a failed server request, goes to endFailed.
      try {
        // Only the caller creates the call on the server, and this happens before the call body
        // runs.
        if (!incoming) api.request("calls", "POST", JSONObject().put("id", callId).put("chatId", chatId).put("video", state.value?.video == true), token())
        with(CallRuntimeBeginBody(this@CallRuntime, callId, CallsManager(context), incoming)) { runBody() }
      } catch (_: CancellationException) { Unit } catch (_: Exception) { endFailed() }
    }
  }

  /** A failed start is torn down like a hang-up; its error stays shown until dismissed. */
  private suspend fun endFailed() {
    // The copy is taken before end clears the state, so the failed call's fields survive into the
    // error screen; finally restores it even if end throws.
    val failed = state.value?.copy(error = "Не удалось начать звонок")
    try { end() } finally { state.value = failed }
  }

  internal suspend fun connectMedia(callId: String) {
    val ticket = JSONObject(api.request("calls/$callId/token", "POST", JSONObject(), token()))
    // The media URL must use wss on one fixed host. Otherwise require throws
    // IllegalArgumentException before any room is created.
    require(URI(ticket.getString("url")).let { it.scheme == "wss" && it.host == "calls.example" })
    // NoAudioHandler leaves audio focus and routing out of the room, so output devices are chosen
    // through the Telecom endpoints used by route.
    val nextRoom = LiveKit.create(context,
      RoomOptions(adaptiveStream = true, dynacast = true,
        audioTrackPublishDefaults = AudioTrackPublishDefaults(32000, true, true)),
      LiveKitOverrides(audioOptions = AudioOptions(
        audioHandler = NoAudioHandler(),
        bypassVoiceProcessing = true
      )))
    // The room is stored and its event collection started before connect, so events raised while
    // connecting are handled.
    room = nextRoom
    eventsJob = scope.launch { connectMediaEvents(nextRoom) }
    try {
      nextRoom.connect(ticket.getString("url"), ticket.getString("token"))
    } catch (error: Exception) {
      eventsJob?.cancel()
      eventsJob = null
      if (room === nextRoom) room = null
      nextRoom.disconnect()
      nextRoom.release()
      throw error
    }
    // The mic is enabled only when the call is neither muted nor held. A null state, meaning the
    // call ended meanwhile, yields false.
    nextRoom.localParticipant.setMicrophoneEnabled(state.value?.muted == false && state.value?.held == false)
    if (state.value?.video == true && state.value?.held == false) { service?.promote(true, false); nextRoom.localParticipant.setCameraEnabled(true) }
    // If a peer is already present, the call counts as connected from now and Telecom is marked
    // active. Otherwise it waits for ParticipantConnected.
    if (nextRoom.remoteParticipants.isEmpty()) update { it.copy(status = "Ожидание собеседника…") } else { update { it.copy(status = "На связи", connectedAt = SystemClock.elapsedRealtime()) }; control?.setActive() }
    // Profiles chosen by smart are applied to the camera capture.
    smart.start(nextRoom, scope) { profile -> captureProfile(profile) }
  }

  /**
   * next is the new muted value, so muted=false gives next=true and the mic is disabled. The UI
   * changes only when the room reports success.
   */
  fun mute() = scope.launch { val next = state.value?.muted == false; if (room?.localParticipant?.setMicrophoneEnabled(!next && state.value?.held == false) == true) update { it.copy(muted = next) } }
  /**
   * Video is toggled, but a held call keeps the camera off. revision is bumped so video views
   * re-render.
   */
  fun camera() = scope.launch { val active = state.value?.video != true; service?.promote(active, sharing); if (room?.localParticipant?.setCameraEnabled(active && state.value?.held == false) == true) update { it.copy(video = active, revision = it.revision + 1) } }
  /**
   * Does nothing when no camera track is published.
   */
  fun switchCamera() { (room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack)?.switchCamera() }

  /**
   * Has an effect only once the Telecom control is set.
   */
  fun route(endpoint: CallEndpointCompat) = scope.launch { control?.requestEndpointChange(endpoint) }

  fun invite(username: String) = scope.launch {
    // Needs a current call id. A failed invite shows a long toast instead of ending the call.
    val id = state.value?.id ?: return@launch
    try {
      api.request("calls/$id/participants", "POST", JSONObject().put("username", username), token())
    } catch (_: Exception) {
      Toast.makeText(context, "Не удалось пригласить участника: проверьте доступность и занятость", Toast.LENGTH_LONG).show()
    }
  }

  fun screenShare(data: Intent) = scope.launch {
    sharing = true
    service?.promote(state.value?.video == true, true)
    // The trailing callback runs when capture stops from outside. It undoes sharing the same way
    // stopScreenShare does.
    room?.localParticipant?.setScreenShareEnabled(true, ScreenCaptureParams(data) {
      scope.launch {
        room?.localParticipant?.setScreenShareEnabled(false)
        sharing = false
        service?.promote(state.value?.video == true, false)
      }
    })
  }

  fun stopScreenShare() = scope.launch { room?.localParticipant?.setScreenShareEnabled(false); sharing = false; service?.promote(state.value?.video == true, false) }
  /**
   * A null profile clears the manual choice and resets capture to HD.
   */
  fun quality(profile: VideoProfile?) { smart.manual = profile; scope.launch { captureProfile(profile ?: VideoProfile.HD) } }

  private suspend fun captureProfile(profile: VideoProfile) {
    val track = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
    // Only height is compared, so a profile with the same height but a different width is skipped.
    if (track.options.captureParams.height == profile.height) return
    // The track restart runs off the main thread.
    withContext(Dispatchers.Default) {
      track.restartTrack(track.options.copy(
        captureParams = track.options.captureParams.copy(width = profile.width, height = profile.height)))
    }
  }

  suspend fun end() {
    if (closing) return
    closing = true
    // The id is read before the state is cleared so the server can still be told. Clearing first
    // turns later updates into no-ops and lets a new call start.
    val id = state.value?.id
    state.value = null
    try {
      // A failing platform disconnect is ignored so the teardown still runs.
      control?.disconnect(DisconnectCause(DisconnectCause.LOCAL))
    } catch (_: Exception) {
    }
    // The call's job stops before the teardown, so a poll still running cannot connect the media
    // again; after the platform call, because end() can itself run inside this job through
    // onDisconnect.
    job?.cancel()
    cleanup()
    // NonCancellable lets the server be told the call ended even when the caller's coroutine is
    // being cancelled; finally resets the runtime in that case too.
    try {
      if (id != null) withContext(NonCancellable + Dispatchers.IO) {
        // A failed end request is swallowed; the local call is already gone.
        runCatching { api.request("calls/$id/action", "POST", JSONObject().put("action", "end"), token()) }
      }
    } finally {
      // A call begun meanwhile keeps its job.
      if (job?.isActive != true) job = null
      closing = false
    }
  }

  /**
   * The inline form of the Telecom registration; begin() runs AddCall.kt's fuller form.
   */
  private suspend fun addCallInline(callId: String, chatId: String, incoming: Boolean) {
    CallsManager(context).addCall(
      CallAttributesCompat(state.value?.name ?: "CYRADEX", Uri.fromParts("call", chatId, null),
        if (incoming) CallAttributesCompat.DIRECTION_INCOMING else CallAttributesCompat.DIRECTION_OUTGOING,
        if (state.value?.video == true) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL),
      onAnswer = { },
      onDisconnect = { end() },
      onSetActive = {
        state.value = state.value?.copy(held = false)
        room?.localParticipant?.setMicrophoneEnabled(state.value?.muted == false)
      },
      onSetInactive = {
        state.value = state.value?.copy(held = true, muted = true, status = "На удержании")
        room?.localParticipant?.setMicrophoneEnabled(false)
      }
    ) {
      // Published for route, and for end's and connectMedia's calls into Telecom.
      control = this
      // These collectors mirror the audio routes into flows for the UI. They run in the call's
      // scope, so they stop with the call.
      launch { availableEndpoints.collect { endpoints.value = it } }
      launch { currentCallEndpoint.collect { currentEndpoint.value = it } }
      launch {
        try {
          connectMedia(callId)
        } catch (_: CancellationException) { Unit } catch (_: Exception) { endFailed() }
      }
    }
  }

  suspend fun hangUp() = end()

  /**
   * Each returns a suspend lambda forwarding to the named member, so it can be handed over as a
   * callback.
   */
  internal fun disconnectHandler(): suspend (DisconnectCause) -> Unit = { onDisconnected(it) }
  internal fun setActiveHandler(): suspend () -> Unit = { unhold() }
  internal fun setInactiveHandler(): suspend () -> Unit = { hold() }

  /**
   * Clears the state only when it carries an error, as left by endFailed; a live call stays.
   */
  fun dismissError() { if (state.value?.error?.isNotBlank() == true) state.value = null }

  private fun cleanup() {
    smart.stop()
    // Event collection stops before the room disconnects, so the Disconnected event raised by the
    // teardown is not handled.
    eventsJob?.cancel(); eventsJob = null
    peerGoneJob?.cancel(); peerGoneJob = null
    room?.disconnect(); room?.release(); room = null; control = null; sharing = false
    endpoints.value = emptyList(); currentEndpoint.value = null
    // The service leaves the foreground, stops and is dropped, so the next begin gets its own
    // host.
    service?.stopForeground(Service.STOP_FOREGROUND_REMOVE); service?.stopSelf(); service = null
  }

  companion object {
    @Volatile private var instance: CallRuntime? = null
    /**
     * Double-checked locking over the volatile field. The application context keeps the singleton
     * from holding an Activity.
     */
    fun get(context: Context) = instance ?: synchronized(this) { instance ?: CallRuntime(context.applicationContext).also { instance = it } }
  }
}

/**
 * The runtime's handling of room events, collected by connectMediaEvents.
 */
internal fun connectMediaCollector(runtime: CallRuntime, nextRoom: Room) = FlowCollector<RoomEvent> { event ->
  with(runtime) {
    when (event) {
      is RoomEvent.TrackSubscribed -> if (event.track is RemoteVideoTrack || event.track is LocalVideoTrack) update { current -> current.copy(revision = current.revision + 1) }
      is RoomEvent.ParticipantConnected -> {
        // A joining participant cancels any pending hang-up from an earlier departure.
        peerGoneJob?.cancel(); peerGoneJob = null
        update { it.copy(status = "На связи", connectedAt = SystemClock.elapsedRealtime()) }
      }
      is RoomEvent.ParticipantDisconnected -> if (nextRoom.remoteParticipants.isEmpty()) {
        update { it.copy(status = "Ожидание собеседника…") }
        peerGoneJob?.cancel()
        // A 20 s grace period: a rejoin within it cancels this job. Otherwise the call ends, but
        // only if this room is still current and empty.
        peerGoneJob = scope.launch {
          delay(20_000)
          if (room === nextRoom && nextRoom.remoteParticipants.isEmpty()) end()
        }
      }
      is RoomEvent.Reconnecting -> update { it.copy(status = "Переподключение…") }
      is RoomEvent.Reconnected -> update { it.copy(status = "На связи") }
      is RoomEvent.Disconnected -> end()
      else -> Unit
    }
  }
}
