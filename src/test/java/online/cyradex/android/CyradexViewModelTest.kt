/*
 * Drives the view model against TestBackend. It covers sign-in and restore, password recovery and
 * reset, chat paging with removal and pinning, session revocation and logout, network loss, a 401
 * that ends the session, and live hints. Model actions return a Job, or null when nothing started,
 * and finish asserts one exists and waits for it. await idles the main looper on every poll
 * because viewModelScope runs on the main dispatcher, so model work only runs when the test lets
 * the looper go. Most tests wait for the model's start-up to end before acting.
 */
package online.cyradex.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CyradexViewModelTest {
    private lateinit var app: Application
    private lateinit var api: Api

    @Before
    fun setUp() {
        api = Api(TestBackend.start())
        app = ApplicationProvider.getApplicationContext()
    }

    /**
     * Polls every 10 ms until done or the timeout, 30 s by default; check throws
     * IllegalStateException "timed out" once the deadline passes.
     */
    private fun await(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * A null job means the action never started, which fails the test before any waiting.
     */
    private fun CyradexViewModel.finish(job: Job?) {
        assertTrue("action started", job != null)
        await { job!!.isCompleted }
    }

    /**
     * Marks the shadow's active network as validated so the model sees internet; the manager and
     * network are returned so a test can later take the network away.
     */
    private fun online(): Pair<ConnectivityManager, Network> {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, validated)
        return connectivity to network
    }

    /**
     * Waits for start-up, logs in, and uses the model's notice as the failure message if sign-in
     * or session setup did not succeed.
     */
    private fun signedIn(user: TestBackend.User) = CyradexViewModel(app).apply {
        await { !busy }
        finish(login(user.email, user.password))
        assertTrue(notice, signedIn)
        assertTrue(notice, sessionConfigured)
    }

    @Test
    fun signInThenNewModelRestoresSession() {
        val user = TestBackend.signUp()
        val first = signedIn(user)
        assertEquals(user.username, first.username)
        assertEquals(user.id, first.userId)

        // The second model is already signed in before its start-up finishes, so the restored
        // session comes from local storage; it must still be signed in after start-up.
        val restored = CyradexViewModel(app)
        assertTrue(restored.signedIn)
        assertEquals(user.username, restored.username)
        assertEquals(user.id, restored.userId)
        await { !restored.busy }
        assertTrue(restored.notice, restored.signedIn)
        assertTrue(restored.sessionConfigured)
    }

    @Test
    fun recoverThenResetPassword() {
        val user = TestBackend.signUp()
        val vm = CyradexViewModel(app)
        await { !vm.busy }
        vm.finish(vm.recover(user.email) {})
        assertEquals("Если аккаунт существует, письмо с кодом отправлено", vm.notice)
        val code = TestBackend.code(user.email)!!
        // The code is padded with a space and a newline; the reset still succeeds, so the input is
        // trimmed.
        vm.finish(vm.resetPassword(" $code\n", "fresh-password-1") {})
        assertEquals("Пароль изменён. Войдите снова", vm.notice)
        // A used code is refused with the server's message, and the old password no longer works.
        vm.finish(vm.resetPassword(code, "other-password-2") {})
        assertEquals("Неверный или просроченный код", vm.notice)
        // Logging in with the original password now fails.
        vm.finish(vm.login(user.email, user.password))
        assertFalse(vm.signedIn)
        vm.finish(vm.login(user.email, "fresh-password-1"))
        assertTrue(vm.notice, vm.signedIn)
    }

    @Test
    fun chatSyncPagesRemovesPinsAndCreates() {
        val me = TestBackend.signUp()
        val peers = List(51) { TestBackend.signUp() }
        runBlocking { peers.forEach { api.request("chats", "POST", JSONObject().put("username", it.username), me.token) } }
        val vm = signedIn(me)
        // 51 chats arrive over two pages of 50.
        assertEquals(peers.map { it.id }.toSet(), vm.chats.map { it.peerId }.toSet())

        val gone = peers.first()
        // The first peer deletes their account, so that chat must leave the list on the next sync.
        runBlocking { api.request("account/delete", "POST", JSONObject().put("password", gone.password), gone.token) }
        val newcomer = TestBackend.signUp()
        Thread.sleep(1_100) // activity times are in seconds
        // Spaces around the username are accepted. The list stays at 51: one removed and one
        // added. The newcomer's chat is first because it is the most recent.
        vm.finish(vm.createChat(" ${newcomer.username} ") {})
        assertEquals(51, vm.chats.size)
        assertFalse(vm.chats.any { it.peerId == gone.id })
        assertEquals(newcomer.id, vm.chats.first().peerId)

        val pinned = vm.chats.last()
        // Pinning the last chat moves it above the newcomer's chat, which drops to second place.
        vm.finish(vm.togglePin(pinned.id))
        assertEquals(pinned.id, vm.chats.first().id)
        assertTrue(vm.chats.first().pinned)
        assertEquals(newcomer.id, vm.chats[1].peerId)
    }

    @Test
    fun revokeOtherSessionThenLogOut() {
        val user = TestBackend.signUp()
        val vm = signedIn(user)
        vm.finish(vm.loadSessions())
        // Two sessions exist: the one signUp made and the model's own login.
        assertEquals(2, vm.sessions.size)
        val other = vm.sessions.single { !it.current }
        // Revoking the session that is not the model's invalidates the signUp token, which the
        // server now refuses with 401, while the model stays signed in.
        vm.finish(vm.revoke(other))
        assertEquals(listOf(true), vm.sessions.map { it.current })
        val refused = runCatching { runBlocking { api.request("me", token = user.token) } }.exceptionOrNull()
        assertEquals(401, (refused as ApiFailure).status)
        assertTrue(vm.signedIn)

        // Logout clears the user id and the stored session, so a new model starts signed out.
        vm.finish(vm.logout())
        assertFalse(vm.signedIn)
        assertEquals("", vm.userId)
        assertFalse(CyradexViewModel(app).signedIn)
    }

    @Test
    fun lostNetworkIsShownAndUnauthorizedClearsSession() {
        val (connectivity, network) = online()
        val user = TestBackend.signUp()
        val vm = signedIn(user)
        assertTrue(vm.hasInternet)
        assertTrue(vm.connected)
        // Removing the capabilities and firing onLost on every registered callback reproduces a
        // network drop; the idle lets the posted updates reach the model.
        shadowOf(connectivity).setNetworkCapabilities(network, null)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.hasInternet)
        assertFalse(vm.connected)

        // The phone's session is revoked elsewhere: the next request gets 401 and signs out.
        runBlocking {
            val sessions = JSONArray(api.request("sessions", token = user.token))
            // From the signUp token's view its own session is current, so the one that is not
            // current is the model's.
            val phone = (0 until sessions.length()).map(sessions::getJSONObject).single { !it.getBoolean("current") }
            api.request("sessions/${phone.getString("id")}", "DELETE", token = user.token)
        }
        // The refresh gets 401 for the revoked session; the model signs out with a notice, and a
        // new model also finds no stored session.
        vm.finish(vm.refresh())
        assertFalse(vm.signedIn)
        assertEquals("Войдите снова", vm.notice)
        assertFalse(CyradexViewModel(app).signedIn)
    }

    @Test
    fun liveHintsBringPeerChangesWithoutRefresh() {
        val me = TestBackend.signUp()
        val peer = TestBackend.signUp()
        online()
        val vm = signedIn(me)
        // followUpdates runs until cancelled, so it is launched in the model's scope and cancelled
        // at the end of the test.
        val follow = vm.viewModelScope.launch { vm.followUpdates() }
        // "ready" on connect flags every area once.
        await { vm.communityTick > 0 && vm.feedTick > 0 && !vm.busy }
        // The ticks are recorded after the initial flags so each later change can be told apart.
        val (feed, community) = vm.feedTick to vm.communityTick
        // Neither the peer's new chat nor the post and the space below is followed by a refresh;
        // only the live updates can bring them in.
        runBlocking { api.request("chats", "POST", JSONObject().put("username", me.username), peer.token) }
        await { vm.chats.any { it.peerId == peer.id } }
        runBlocking { api.request("feed/posts", "POST", JSONObject().put("id", UUID.randomUUID().toString()).put("text", "hi"), peer.token) }
        await { vm.feedTick > feed }
        runBlocking { api.request("spaces", "POST", JSONObject().put("id", UUID.randomUUID().toString()).put("title", "Клуб"), me.token) }
        await { vm.communityTick > community }
        follow.cancel()
    }
}
