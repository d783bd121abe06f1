package online.cyradex.android

import android.content.Context
import android.os.PowerManager
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The adaptive-connection brain of the chat-room call: реагирует на качество связи
 * и перегрев устройства, понижает профиль ради устойчивости.
 *
 *  - RTT + % потерь берём из WebRTC-статистики — `getPublisherRTCStats`
 *    (candidate-pair.currentRoundTripTime) и `getSubscriberRTCStats` (inbound jitter/lost).
 *  - исходящий битрейт — `availableOutgoingBitrate` из candidate-pair.
 *  - термосостояние — `PowerManager.getCurrentThermalStatus()` (API 29+), начиная с `THERMAL_STATUS_MODERATE` = перегрев.
 *  - решение про профиль требует [STABLE] тиков подряд — без «дёргания».
 */
/** Live link and device figures for the call diagnostics; null means not measured yet. */
data class MediaMetrics(
    val rttMs: Int? = null,
    val jitterMs: Int? = null,
    val lossPercent: Double? = null,
    val bitrateKbps: Int? = null,
    val fps: Int? = null,
    val candidateType: String = "—",
    val label: String = "—",
)

class SmartConnection(context: Context) {
    private val power = context.getSystemService(PowerManager::class.java)!!
    private val _metrics = MutableStateFlow(MediaMetrics())
    /** Живые метрики связи/устройства. */
    val metrics: StateFlow<MediaMetrics> = _metrics.asStateFlow()

    /** Пользовательский ручной пресет. null — адаптивный режим. */
    var manual: VideoProfile? = null

    private var received = 0.0
    private var lost = 0.0

    private var stableCount = 0
    private var job: Job? = null

    fun start(room: Room, scope: CoroutineScope, adapt: suspend (VideoProfile) -> Unit) {
        // Cancel any earlier loop so only one polls and adapts at a time.
        stop()
        // Reset baselines so loss deltas never span two calls.
        received = 0.0; lost = 0.0; stableCount = 0
        job = scope.launch {
            while (isActive) {
                // 1) Публикующий тракт (наш видеопоток): RTT, исходящий битрейт.
                room.getPublisherRTCStats { report ->
                    val pair = report.statsMap.values.firstOrNull {
                        it.type == "candidate-pair" && it.members["state"] == "succeeded" && (it.members["nominated"] == true)
                    }
                    // Seconds to milliseconds, e.g. 0.12 → 120.
                    val rtt = (pair?.members?.get("currentRoundTripTime") as? Number)?.toDouble()?.times(1000)?.toInt()
                    // Bits per second to kbps, e.g. 1_500_000 → 1500.
                    val bitrate = (pair?.members?.get("availableOutgoingBitrate") as? Number)?.toDouble()?.div(1000)?.toInt()
                    // FPS исходящего видео и тип локального кандидата.
                    val out = report.statsMap.values.firstOrNull {
                        it.type == "outbound-rtp" && (it.members["kind"] == "video" || it.members["mediaType"] == "video")
                    }
                    val local = (pair?.members?.get("localCandidateId")?.toString())?.let { report.statsMap[it] }
                    val fps = (out?.members?.get("framesPerSecond") as? Number)?.toInt()
                    val cand = local?.members?.get("candidateType")?.toString() ?: "не определён"
                    _metrics.value = _metrics.value.copy(rttMs = rtt, bitrateKbps = bitrate, fps = fps, candidateType = cand)
                }
                // 2) Subscribe-тракт (входящие аудио-потоки): суммарные packetsReceived/packetsLost.
                room.getSubscriberRTCStats { report ->
                    val ins = report.statsMap.values.filter {
                        it.type == "inbound-rtp" && (it.members["kind"] == "audio" || it.members["mediaType"] == "audio")
                    }
                    val recv = ins.sumOf { (it.members["packetsReceived"] as? Number)?.toDouble() ?: 0.0 }
                    val loss = ins.sumOf { (it.members["packetsLost"] as? Number)?.toDouble() ?: 0.0 }
                    val total = (recv - received) + (loss - lost)
                    // Loss uses deltas since the previous report, e.g. 1000→1190 received and
                    // 10→20 lost gives 10/200 = 5%; counters that went backwards yield null.
                    val lossPct = if (total > 0 && recv >= received && loss >= lost) ((loss - lost) / total * 100.0).coerceIn(0.0, 100.0) else null
                    // The baseline moves even when the percentage is null, so the next report
                    // measures from here.
                    received = recv; lost = loss
                    // The worst jitter across audio streams is kept, in milliseconds.
                    val jitter = ins.mapNotNull { (it.members["jitter"] as? Number)?.toDouble() }.maxOrNull()?.times(1000)?.toInt()
                    _metrics.value = _metrics.value.copy(jitterMs = jitter, lossPercent = lossPct)
                }
                delay(5_000)

                val m = _metrics.value
                val hot = power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE
                // Order matters: overheating overrides the manual preset, and the manual preset
                // overrides power saving and the network thresholds. Missing metrics count as
                // good, with bitrate defaulting to 2000 kbps.
                val want = when {
                    hot -> VideoProfile.LOW
                    manual != null -> manual!! // ручной режим: выбранный пресет, без автоподбора
                    power.isPowerSaveMode -> VideoProfile.LOW // экономия батареи
                    (m.lossPercent ?: 0.0) > 8 || (m.rttMs ?: 0) > 450 || (m.bitrateKbps ?: 2000) < 400 -> VideoProfile.LOW
                    (m.lossPercent ?: 0.0) > 3 || (m.bitrateKbps ?: 2000) < 1000 -> VideoProfile.ECONOMY
                    else -> VideoProfile.HD
                }
                // This counts ticks, not unchanged decisions, so adapt runs every STABLE ticks
                // (about 15 s) even when the profile stays the same.
                stableCount++
                // Перегрев — не ждём стабильности, сразу ужимаем.
                if (stableCount >= STABLE || hot) {
                    // Resetting after a hot tick makes the next non-hot decision wait a full
                    // STABLE ticks again.
                    adapt(want); stableCount = 0
                    val tag = if (manual == null) "Авто · ${want.label}" else want.label // режим видно в метке
                    _metrics.value = _metrics.value.copy(label = tag)
                }
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
    }

    private companion object {
        // 3 тика × 5 с = 15 с до применения профиля.
        const val STABLE = 3
    }
}
