package online.cyradex.android

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /** The peer's phone in the same process: its own preferences, hence its own vault. */
    private class Phone(base: Context) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("peer.$name", mode)
    }

    @Before fun start() {
        TestBackend.start()
        // The host's network is online and validated.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** What the microphone would have written: the host hands the app its own file. */
    private fun recording(bytes: ByteArray = Random.nextBytes(2048)) = File.createTempFile("record-", ".ogg", app.cacheDir).apply { writeBytes(bytes) }

    @Test
    fun savedClipIsSentEncryptedAndPeerDecryptsSameBytes() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        val phone = Phone(app)
        val peer = CryptoRepository(phone, Api(), "peer.db")
        runBlocking { peer.connect(bob.id, bob.token) }
        val vm = CyradexViewModel(app)
        vm.login(alice.email, alice.password)
        waitFor("sign-in") { vm.signedIn && !vm.busy }
        vm.createChat(bob.username) {}
        waitFor("chat") { !vm.busy && vm.chats.isNotEmpty() }
        val chat = vm.chats.single()

        val audio = Random.nextBytes(4096)
        vm.saveVoice(chat.id, recording(audio), 1_500, listOf(4_000, 30_000), send = true)
        // The first send stops at bob's unconfirmed device; alice compares the codes and confirms.
        waitFor("device check") { vm.verificationDevices.isNotEmpty() }
        assertEquals(1, vm.voiceDrafts.size)
        vm.confirmDevices(chat.id)
        waitFor("sent") { vm.voiceDrafts.isEmpty() && !vm.busy }

        val messages = runBlocking {
            val check = runCatching { peer.synchronize(bob.id, bob.token, chat.id, alice.id) }.exceptionOrNull() as VerifyDevices
            peer.trust(bob.id, chat.id, check.devices)
            peer.synchronize(bob.id, bob.token, chat.id, alice.id)
        }
        val clip = VoiceClip.parse(messages.single().text)!!
        assertTrue(messages.single().text.startsWith("CYRADEX.VOICE/1\n"))
        assertEquals(chat.id, clip.chat)
        val played = runBlocking { VoiceRepository(phone, Api()).playback(bob.id, bob.token, clip) }
        assertArrayEquals(audio, played.readBytes())
        // The server holds ciphertext only.
        val stored = runBlocking { Api().binary("chats/${chat.id}/voice/${clip.id}", bob.token) }
        assertFalse(stored.contentEquals(audio))
    }

    @Test
    fun clipUnder300MsIsRefusedWithNotice() {
        val vm = CyradexViewModel(app)
        val recorder = OpusRecorder(app)
        runBlocking { startRecording(recorder) }
        var done = false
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
            vm.voices.pending(vm.userId).partition { it.id == first.id }.let { it.first.single() to it.second.single() }
        }
        assertTrue(marked.sendRequested)
        vm.deleteVoiceDraft(marked)
        waitFor("refusal") { !vm.busy }
        assertEquals("Запись уже передана в очередь отправки", vm.notice)
        vm.deleteVoiceDraft(unmarked)
        waitFor("delete") { !vm.busy }
        assertEquals(listOf(marked.id), runBlocking { vm.voices.pending(vm.userId) }.map { it.id })
    }
}
