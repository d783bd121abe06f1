/*
 * Drives spaces through SpacesController with users signed in through a fresh CyradexViewModel,
 * either by calling the controller in coroutines or through MainActivity launched with
 * ActivityScenario. Controllers built directly with their own request lambda let a test make
 * chosen paths throw IOException. They also let it hold one answer until a channel releases it, so
 * a reply can land after the user has moved on. Server refusals surface as ApiFailure with an HTTP
 * status, which the failure helper returns for checking.
 */
package online.cyradex.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Spaces through SpacesController as SpacesScreen makes it (vm.spacesController()), against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class SpacesControllerTest {
    /**
     * Order 0 clears the static view-model factory before the compose rule and any activity
     * launch.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    /**
     * The base URL returned here is the one the directly built controllers send their requests to.
     */
    private val base = TestBackend.start()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each call makes a new view model and idles the Robolectric main looper every 10 ms: first
     * until restoring any stored session is done, then until the login job completes. The view
     * model's notice is the failure message.
     */
    private fun signedIn(user: TestBackend.User) = CyradexViewModel(app).apply {
        // A stored session of an earlier user is restored first.
        while (busy) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        val job = login(user.email, user.password)
        while (!job!!.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(notice, signedIn)
    }

    /**
     * By default each call signs up a new user, so two calls give two different people.
     */
    private fun spaces(user: TestBackend.User = TestBackend.signUp()) = signedIn(user).spacesController()

    // The same controller with a request that fails for the paths given, as a lost network does.
    private fun offline(user: TestBackend.User, fail: (String) -> Boolean) =
        SpacesController(app, user.id) { path, method, body -> if (fail(path)) throw IOException("offline"); Api(base).request(path, method, body, user.token) }

    private fun failure(block: suspend () -> Unit) = assertThrows(ApiFailure::class.java) { runBlocking { block() } }

    @Test
    fun createSpaceAndRoom() = runBlocking {
        val alice = spaces()
        alice.create("Клуб", "О клубе", "private")
        assertEquals("Клуб", alice.current!!.getString("title"))
        assertEquals("owner", alice.current!!.getString("role"))
        alice.createRoom("Новости")
        // A new space starts with one room named Общая; createRoom appends the new room and makes
        // it the current room.
        assertEquals(listOf("Общая", "Новости"), alice.rooms.map { it.getString("title") })
        assertEquals(alice.rooms[1].getString("id"), alice.room)
        // The screen sends the trimmed title; a blank one is refused and nothing is created.
        assertEquals(400, failure { alice.create("", "", "public") }.status)
        assertEquals(400, failure { alice.createRoom("") }.status)
        assertEquals(1, alice.list().size)
        assertEquals(2, alice.rooms.size)
    }

    @Test
    fun sendReadOlderEditDelete() = runBlocking {
        val writer = spaces()
        writer.create("Чат", "", "public")
        repeat(55) { writer.send("сообщение ${it + 1}") }
        val reader = spaces()
        reader.open(writer.selected!!)
        // Opening shows the newest 50 of 55 messages with hasOlder set; older() loads the other
        // five, giving seq 1 to 55 in ascending order.
        assertEquals(50, reader.messages.size)
        assertTrue(reader.hasOlder)
        reader.older()
        assertEquals((1L..55L).toList(), reader.messages.map { it.getLong("seq") })
        assertFalse(reader.hasOlder)
        assertEquals(listOf("сообщение 55"), reader.search("сообщение 55").map { it.getString("text") })
        // Passing a message as the second argument edits that message instead of sending a new
        // one; editing another user's message gets 403.
        writer.send("исправлено", writer.messages.first())
        assertEquals("исправлено", writer.messages.first().getString("text"))
        assertEquals(403, failure { reader.send("чужое", reader.messages.first()) }.status)
        writer.delete(writer.messages.last().getString("id"))
        // Deleting the last message leaves 54, and search no longer finds its text.
        assertEquals(54, writer.messages.size)
        assertTrue(reader.search("сообщение 55").isEmpty())
    }

    @Test
    fun failedSendKeepsItsDraft() = runBlocking {
        var lost = true
        // Only paths ending in /messages fail, and only while lost is true, so creating the space
        // succeeds.
        val c = offline(TestBackend.signUp()) { lost && it.endsWith("/messages") }
        c.create("Черновики", "", "private")
        assertThrows(IOException::class.java) { runBlocking { c.send("первое") } }
        assertEquals("первое", c.draft())
        lost = false
        // While a draft is kept, sending different text throws IllegalStateException; the kept
        // text is then sent, and sending it again adds a second message and clears the draft.
        assertThrows(IllegalStateException::class.java) { runBlocking { c.send("другое") } }
        c.send("первое")
        c.send("первое")
        assertEquals(listOf("первое", "первое"), c.messages.map { it.getString("text") })
        assertEquals("", c.draft())
    }

    @Test
    fun answersForASpaceOrRoomLeftMeanwhileChangeNeitherTheOneShownNorItsCache() = runBlocking {
        val user = TestBackend.signUp()
        // The same controller with a request whose answer for the held call arrives late.
        var held: String? = null
        val late = Channel<Unit>()
        // held names one call as "METHOD path"; once that call's server answer is back, held is
        // cleared and the request waits on late before returning.
        val c = SpacesController(app, user.id) { path, method, body ->
            Api(base).request(path, method, body, user.token).also { if ("$method $path" == held) { held = null; late.receive() } }
        }
        // Starts action, waits until held is cleared, which means the server has already answered.
        // It then runs meanwhile before letting the answer through, so the answer always arrives
        // after meanwhile.
        suspend fun answerLate(call: String, meanwhile: suspend () -> Unit, action: suspend () -> Unit) {
            held = call
            val running = launch { action() }
            while (held != null) delay(10)
            meanwhile()
            late.send(Unit)
            running.join()
        }
        c.create("Первое", "", "private")
        val first = c.selected!!
        // A second user joins the first space by invite, so it has two members while the second
        // space has one.
        spaces().join(c.createInvite())
        c.create("Второе", "", "private")
        val second = c.selected!!
        c.createRoom("Другая")
        val (general, other) = c.rooms.map { it.getString("id") }

        // Members of the first space, two people, answer after the second space was selected.
        fun assertSecondShown() {
            assertEquals(listOf(general, other), c.rooms.map { it.getString("id") })
            assertEquals(general, c.room)
            // One member and Общая selected mean the late two-member answer for the first space
            // changed nothing shown.
            assertEquals(1, c.members.size)
        }
        answerLate("GET spaces/$first/members", { c.select(second) }) { c.select(first) }
        assertSecondShown()
        c.select(first)
        // refresh while the first space is selected requests its members the same way, and that
        // answer is dropped as well.
        answerLate("GET spaces/$first/members", { c.select(second) }) { c.refresh() }
        assertSecondShown()

        // A message sent in one room is confirmed after another room was opened.
        c.openRoom(other)
        c.send("в другой комнате")
        c.openRoom(general)
        // The send in Общая is confirmed only after Вторая's sibling room is open; Другая keeps
        // only its own message, and Общая shows the new one on return.
        answerLate("POST spaces/$second/rooms/$general/messages", { c.openRoom(other) }) { c.send("отправлено") }
        assertEquals(listOf("в другой комнате"), c.messages.map { it.getString("text") })
        c.openRoom(general)
        assertEquals(listOf("отправлено"), c.messages.map { it.getString("text") })
    }

    @Test
    fun inviteJoinRoleLeave() = runBlocking {
        val owner = spaces()
        val bobUser = TestBackend.signUp()
        val bob = spaces(bobUser)
        owner.create("Закрытое", "", "private")
        val id = owner.selected!!
        owner.send("привет")
        // A private space refuses a join by id with 403; joining with an invite succeeds.
        assertEquals(403, failure { bob.join(id) }.status)
        bob.join(owner.createInvite())
        assertEquals("member", bob.current!!.getString("role"))
        // A plain member gets 403 on pin; after the role change to moderator, the same pin
        // succeeds.
        assertEquals(403, failure { bob.pin(bob.messages.single().getString("id"), true) }.status)

        owner.loadMembers()
        val membership = owner.members.single { it.getString("id") == bobUser.id }.getString("membershipId")
        owner.setRole(membership, "moderator")
        bob.refresh()
        assertEquals("moderator", bob.current!!.getString("role"))
        bob.pin(bob.messages.single().getString("id"), true)
        assertTrue(bob.messages.single().getBoolean("pinned"))
        // The audit lists newest first: the pin, the role change, then the join.
        assertEquals(listOf("pin", "role", "join"), owner.audit().take(3).map { it.getString("action") })

        bob.leave()
        assertNull(bob.selected)
        assertTrue(bob.spaces.isEmpty())
        // The owner's leave gets 409, and the owner's selection stays on the space.
        assertEquals(409, failure { owner.leave() }.status)
        assertEquals(id, owner.selected)
    }

    @Test
    fun publicSpaceIsJoinedWhenOpened() = runBlocking {
        val owner = spaces()
        owner.create("Открытое", "", "public")
        val guest = spaces()
        val found = guest.list(true).first { it.getString("id") == owner.selected }
        guest.open(found.getString("id"))
        assertEquals("member", guest.current!!.getString("role"))
        // Opening a public space joins it, so the guest is a member and the member count is two.
        assertEquals(2L, guest.current!!.getLong("members"))
    }

    @Test
    fun spacesTabCreatesAndOpensASpace() {
        signedIn(TestBackend.signUp())
        // The sign-in above leaves a stored session that the launched MainActivity starts from.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Spaces").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Пространств пока нет")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Создать").performClick()
            compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Клуб во вкладке")
            // With the dialog open, two clickable nodes read Создать; the last one is pressed.
            compose.onAllNodes(hasText("Создать") and hasClickAction()).onLast().performClick()
            // The new space opens, and the dialog closes once create() has returned.
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("# Общая")).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(hasSetTextAction() and hasText("Название")).fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithText("Клуб во вкладке").assertExists()
        }
    }

    @Test
    fun composerTextStaysWithItsRoom() {
        val user = TestBackend.signUp()
        val vm = signedIn(user)
        // The space and a second room are made through a controller before the activity starts.
        runBlocking { vm.spacesController().apply { create("Комнаты", "", "private"); createRoom("Вторая") } }
        ActivityScenario.launch(MainActivity::class.java).use {
            fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            fun openRoom(title: String) {
                // openRoom clicks a room title only once no indeterminate progress indicator is
                // shown.
                compose.waitUntil(15_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
                compose.onNodeWithText(title).performClick()
            }
            compose.onNodeWithText("Spaces").performClick()
            compose.waitUntil(15_000) { shown("Комнаты") }
            compose.onNodeWithText("Комнаты").performClick()
            compose.waitUntil(15_000) { shown("# Вторая") && shown("Сообщение в комнату") }
            // The draft is typed into the room shown on opening the space. It disappears in #
            // Вторая and is back on returning to # Общая.
            compose.onNode(hasSetTextAction()).performTextInput("черновик")
            openRoom("# Вторая")
            compose.waitUntil(15_000) { !shown("черновик") }
            openRoom("# Общая")
            compose.waitUntil(15_000) { shown("черновик") }
        }
    }
}
