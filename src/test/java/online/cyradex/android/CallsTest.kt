/*
 * Runs the call stack under Robolectric against TestBackend. It covers outgoing and incoming
 * calls, a call whose start fails, a rejected call, incoming-call pushes, call history with the
 * privacy switch, and push-token registration. Each test signs users up on the backend and writes
 * their session straight into a LocalVault. It then drives CallRuntime, the call service or the
 * messaging service, and polls with waitFor until the expected state shows. CallRuntime keeps a
 * static instance field that start and stop clear by reflection, so every test builds its runtime
 * with the current application. Every runtime a test makes is recorded so stop can end it, even
 * after a failed assertion.
 */
package online.cyradex.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * The Robolectric application; CallRuntime.get(app) builds the shared runtime from it, and its
     * shadow records the services that runtime starts.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Ends each runtime in stop, including the one built by reflection for the second phone, which
     * the static field never holds.
     */
    private val runtimes = mutableListOf<CallRuntime>()

    /** A second phone in the same process: its own preferences, hence its own vault. */
    private class Phone(base: Context, private val tag: String) : ContextWrapper(base) {
        // Returning itself keeps any code that asks this context for its application context on
        // the wrapper, so the prefixed preferences below still apply.
        override fun getApplicationContext(): Context = this
        // With tag "bob", a request for preferences named "x" opens "bob.x", so a LocalVault on
        // this context never reads what the application's vault wrote.
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$tag.$name", mode)
    }

    // The process-wide runtime is made anew for each test, with this test's application.
    private fun forgetRuntime() = CallRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * The backend is started before the static runtime is cleared, so the first CallRuntime.get in
     * the test builds a fresh runtime for this test.
     */
    @Before fun start() { TestBackend.start(); forgetRuntime() }

    /**
     * end is a suspend call, so each runtime is ended inside its own runBlocking before the static
     * field is cleared for the next test.
     */
    @After fun stop() {
        runtimes.forEach { runBlocking { it.end() } }
        forgetRuntime()
    }

    /**
     * Signs a user in on a device without the login screen: the token goes under "session" and a
     * JSON profile with id and username goes under "me".
     */
    private fun signIn(context: Context, user: TestBackend.User) = LocalVault(context).run {
        write("session", user.token)
        write("me", JSONObject().put("id", user.id).put("username", user.username).toString())
    }

    /**
     * The POST answers with one chat object; it is wrapped in an array so the chats() parser can
     * build the model, and single() fails unless exactly one chat comes out.
     */
    private fun chat(from: TestBackend.User, to: TestBackend.User) =
        JSONArray().put(JSONObject(runBlocking { Api().request("chats", "POST", JSONObject().put("username", to.username), from.token) })).chats().single()

    /**
     * Reads the call record as the given user sees it, so participants and state can be checked
     * from either side.
     */
    private fun call(id: String, user: TestBackend.User) = JSONObject(runBlocking { Api().request("calls/$id", token = user.token) })

    /**
     * Creates a ringing audio call on the server under a new random id, with no caller runtime
     * involved, and returns that id.
     */
    private fun ring(from: TestBackend.User, to: TestBackend.User) = UUID.randomUUID().toString().also { id ->
        runBlocking { Api().request("calls", "POST", JSONObject().put("id", id).put("chatId", chat(from, to).id).put("video", false), from.token) }
    }

    /**
     * Polls every 20 ms for up to 15 s. Idling the main looper before each sleep runs the work the
     * code under test has posted to the main thread, which would otherwise never run in the test
     * thread. Once the deadline passes, the assertion fails with "timed out: " and the label.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The start intent the runtime handed to the call service, run through the service. */
    private fun startService(runtime: CallRuntime): CyradexCallService {
        // The runtime only asks the platform to start the service; Robolectric records that
        // intent, and nextStartedService takes the oldest one off the queue, so each call here
        // pairs with one start request.
        val intent = shadowOf(app).nextStartedService
        assertEquals(CyradexCallService::class.java.name, intent.component?.className)
        // Creates a real service instance and hands it, with the recorded intent, to
        // runtime.begin, doing what the platform would do when it delivers the start.
        return Robolectric.buildService(CyradexCallService::class.java).create().get().also { runtime.begin(it, intent) }
    }

    /** Alice calls Bob from their chat; returns her runtime once it waits in the media room. */
    private fun dial(alice: TestBackend.User, bob: TestBackend.User, video: Boolean): CallRuntime {
        // Alice is signed in on the application itself, so the shared runtime that CallRuntime.get
        // returns works with her session.
        signIn(app, alice)
        val caller = CallRuntime.get(app).also { runtimes += it }
        caller.launch(chat(alice, bob), video)
        startService(caller)
        // dial returns only once the caller shows the waiting status, which means the call exists
        // on the server and the caller has joined.
        waitFor("caller waits for the peer") { caller.ui.value?.status == "Ожидание собеседника…" }
        return caller
    }

    /**
     * The caller is alone until Bob answers on his own phone. Both sides must reach the connected
     * status, mute must reach the UI, and hanging up must end the call on the server, clear both
     * UIs and leave no platform call.
     */
    @Test
    fun outgoingCallConnectsWhenCalleeJoinsAndEndsOnServer() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        val caller = dial(alice, bob, video = false)
        val id = caller.ui.value!!.id
        // Read as Bob: Alice is listed first as joined and Bob second as only invited, because
        // nobody has answered yet.
        assertEquals(listOf(alice.id to "joined", bob.id to "invited"), call(id, bob).getJSONArray("participants").let { list ->
            (0 until list.length()).map { list.getJSONObject(it).getString("userId") to list.getJSONObject(it).getString("state") }
        })

        val phone = Phone(app, "bob").also { signIn(it, bob) }
        // Bob's runtime comes from the private constructor through reflection, because the shared
        // instance already belongs to Alice; it is recorded in runtimes so stop ends it.
        val callee = CallRuntime::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(phone).also { runtimes += it }
        fun connect(id: String) {
            // Bob answers with the call record as fetched by him and "@" plus Alice's username as
            // the shown name, and his service is then started from the queued intent.
            callee.answer(call(id, bob), "@${alice.username}")
            startService(callee)
            waitFor("both sides connected") { caller.ui.value?.status == "На связи" && callee.ui.value?.status == "На связи" }
        }
        connect(id)
        // connectedAt is set once the call connects, so the call screen can count its duration
        // from it.
        assertTrue(caller.ui.value!!.connectedAt > 0)

        caller.mute()
        // mute is applied asynchronously, so the flag is awaited instead of being read right away.
        waitFor("muted") { caller.ui.value?.muted == true }

        // Hung up as the call screen does: its scope is cancelled once the call UI clears.
        val screen = CoroutineScope(Dispatchers.Main)
        // This coroutine cancels the scope as soon as the call UI turns null, which also cancels a
        // hang-up still running in that scope. isCompleted is true for a cancelled job as well, so
        // the check below only needs hangUp to reach a final state.
        screen.launch { caller.ui.first { it == null }; screen.cancel() }
        val hangUp = screen.launch { caller.hangUp() }
        waitFor("the server ends the call") { call(id, bob).getString("state") == "ended" }
        waitFor("the hang-up finishes") { hangUp.isCompleted }
        assertNull(caller.ui.value)
        // Bob's side does not hang up itself; his UI must clear from the server's ended state
        // alone.
        waitFor("the callee follows the server") { callee.ui.value == null }
        // No platform call may remain registered with the telecom shadow after both sides have
        // ended.
        assertTrue(ShadowTelecomService.calls.isEmpty())

        // The same runtimes take the next call.
        connect(dial(alice, bob, video = false).ui.value!!.id)
    }

    /**
     * The start fails because Bob's only session is deleted between answering and starting the
     * service. The runtime must show the error, end the platform call and stop the service. After
     * the error is dismissed, the same process must still be able to place a new call.
     */
    @Test
    fun callThatFailsToStartIsTornDownAndTheNextOneStarts() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        val id = ring(alice, bob)
        signIn(app, bob)
        val callee = CallRuntime.get(app).also { runtimes += it }
        callee.answer(call(id, bob), "@${alice.username}")
        // Bob's session was signed out on another device before his phone answers.
        runBlocking {
            // Takes the first session listed for Bob's token and deletes it, so the service's
            // later requests with that token are refused.
            val session = JSONArray(Api().request("sessions", token = bob.token)).getJSONObject(0).getString("id")
            Api().request("sessions/$session", "DELETE", token = bob.token)
        }
        val service = startService(callee)
        waitFor("the error shows") { callee.ui.value?.error == "Не удалось начать звонок" }
        waitFor("the platform call ends") { ShadowTelecomService.calls.isEmpty() }
        // The service stopped itself after the failure rather than staying in the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf)
        callee.dismissError()
        assertNull(callee.ui.value)
        // A call from Alice to a new user still reaches the waiting state, so nothing from the
        // failed call blocks the next one.
        dial(alice, TestBackend.signUp(), video = false)
    }

    @Test
    fun callerHangsUpWhenTheCalleeRejects() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        val caller = dial(alice, bob, video = true)
        // Bob rejects through the API directly, without a runtime, so only the server's call state
        // can tell the caller to end.
        runBlocking { Api().request("calls/${caller.ui.value!!.id}/action", "POST", JSONObject().put("action", "reject"), bob.token) }
        waitFor("the caller's call ends") { caller.ui.value == null }
    }

    /**
     * Feeds a data message with type "incoming_call" and the call id straight to a created
     * messaging service, as a delivered push would.
     */
    private fun push(callId: String) = Robolectric.buildService(CyradexMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "incoming_call"); putString("callId", callId) }))

    /**
     * A push for a ringing call must post a notification with a reject action. Sending that action
     * must reject the call on the server and remove the notification.
     */
    @Test
    fun pushForRingingCallNotifiesAndItsRejectActionEndsTheCall() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        signIn(app, bob)
        // Notification permission is granted first so the service is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = ring(alice, bob)
        push(id)
        // The notification is looked up by the call id's hashCode, the id the service posts it
        // under.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode())
        // Of the notification's actions, exactly one must target CallActionReceiver, and its
        // intent must carry "reject" as its action extra.
        val reject = notification.actions.map { it.actionIntent }.single { shadowOf(it).savedIntent.component?.className == CallActionReceiver::class.java.name }
        assertEquals("reject", shadowOf(reject).savedIntent.getStringExtra("action"))
        // Sending the PendingIntent queues the broadcast; waitFor idles the main looper so the
        // receiver runs.
        reject.send()
        waitFor("rejected on the server") { call(id, alice).getString("state") == "rejected" }
        waitFor("notification removed") { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode()) == null }
    }

    @Test
    fun pushForEndedCallPostsNothing() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        signIn(app, bob)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = ring(alice, bob)
        runBlocking { Api().request("calls/$id/action", "POST", JSONObject().put("action", "end"), alice.token) }
        push(id)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun historyShowsMissedIncomingCallAndPrivacySwitchMakesCallsBusy() {
        val (alice, bob) = TestBackend.signUp() to TestBackend.signUp()
        signIn(app, bob)
        val model = CyradexViewModel(app)
        val missed = ring(alice, bob)
        // With this system property at "0", reading the call is expected to show it missed;
        // finally clears the property, so the busy call below and later tests ring normally.
        System.setProperty("cyradex.ringSeconds", "0")
        try { assertEquals("missed", call(missed, bob).getString("state")) } finally { System.clearProperty("cyradex.ringSeconds") }
        // The history line begins with incoming, missed and a separator; the text after it is not
        // checked.
        assertTrue(model.callHistoryText(call(missed, bob)).startsWith("Входящий · Пропущен · "))

        // The privacy switch is only used once the model reports it is no longer busy.
        waitFor("the model's start-up done") { !model.busy }
        model.setIncomingCalls(false)
        waitFor("privacy saved") { !model.allowIncomingCalls }
        // The choice is checked on the server as well as in the model.
        assertEquals(false, JSONObject(runBlocking { Api().request("calls/privacy", token = bob.token) }).getBoolean("allowIncoming"))
        val busy = ring(alice, bob)
        // With incoming calls turned off on the server, a new call to Bob is recorded as busy.
        assertTrue(model.callHistoryText(call(busy, bob)).startsWith("Входящий · Занято · "))
    }

    /**
     * A new token arriving while signed in is stored in the vault under "push.token" and
     * registered on the backend; the backend then holds exactly this one token for Bob.
     */
    @Test
    fun newPushTokenIsRegisteredWhenSignedIn() {
        val bob = TestBackend.signUp()
        signIn(app, bob)
        Robolectric.buildService(CyradexMessagingService::class.java).create().get().onNewToken("push-${bob.id}")
        assertEquals("push-${bob.id}", LocalVault(app).read("push.token"))
        assertEquals(setOf("push-${bob.id}"), TestBackend.pushTokens(bob.id))
    }
}
