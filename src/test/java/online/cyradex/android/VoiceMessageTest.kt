/*
 * Checks CyradexViewModel's voice-message rules against the test server, with the network shown as
 * online. A clip with no recording time behind it is refused and nothing is stored. A draft
 * already requested for sending survives deletion, while an unrequested one does not. waitFor
 * drives the paused main looper, and recording() makes one-second clips through the recorder
 * shadow.
 */
package online.cyradex.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VoiceMessageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test. start() boots the server only once per JVM, while the network
     * capabilities are set again on each test's fresh application.
     */
    @Before fun start() {
        TestBackend.start()
        // The host's network is online and validated.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    /**
     * Each round runs 100 ms of main-looper time and then sleeps 20 ms of real time for the server
     * threads; after 20 real seconds the assert fails with the given label.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** A second recorded from the microphone. */
    private fun recording() = OpusRecorder(app).run { start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); stop().first }

    @Test
    fun clipUnder300MsIsRefusedWithNotice() {
        val vm = CyradexViewModel(app)
        val recorder = OpusRecorder(app)
        runBlocking { startRecording(recorder) }
        var done = false
        // No looper time passes between startRecording and this call, so Robolectric's clock,
        // which the recorder shadow reads, shows almost no recording time, below the 300 ms in the
        // test's name.
        vm.finishRecording(UUID.randomUUID().toString(), recorder, null, listOf(100), send = true, cancel = false) { done = true }
        waitFor("finish") { done }
        assertEquals("Запись слишком короткая. Запишите хотя бы одну секунду", vm.notice)
        assertTrue(vm.voiceDrafts.isEmpty())
        assertTrue(runBlocking { vm.voices.pending(vm.userId) }.isEmpty())
    }

    @Test
    fun draftMarkedForSendingIsNotDeletedButUnmarkedIs() {
        val vm = CyradexViewModel(app)
        val chat = UUID.randomUUID().toString()
        val (marked, unmarked) = runBlocking {
            val first = vm.voices.save(vm.userId, chat, recording(), 1_000, listOf(1))
            val second = vm.voices.save(vm.userId, chat, recording(), 1_000, listOf(1))
            vm.voices.requestSend(vm.userId, chat, first.id)
            // single() throws unless exactly one draft falls on each side, so the setup itself is
            // checked.
            vm.voices.pending(vm.userId).partition { it.id == first.id }.let { it.first.single() to it.second.single() }
        }
        assertTrue(marked.sendRequested)
        vm.deleteVoiceDraft(marked)
        waitFor("refusal") { !vm.busy }
        // Deleting the requested draft is refused with this notice, and the draft is kept.
        assertEquals("Запись уже передана в очередь отправки", vm.notice)
        vm.deleteVoiceDraft(unmarked)
        waitFor("delete") { !vm.busy }
        assertEquals(listOf(marked.id), runBlocking { vm.voices.pending(vm.userId) }.map { it.id })
    }
}
