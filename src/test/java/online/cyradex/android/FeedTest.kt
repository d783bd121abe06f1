/*
 * Tests FeedController as the view model builds it through feedController(), against TestBackend,
 * plus one test through the feed tab UI. signedIn logs a fresh user in and returns the model,
 * draft builds a post draft from four Compose states, and failure returns the exception a block
 * throws. JUnit applies rules by order, so the factory rule wraps the empty compose rule, which
 * attaches to the activity that feedTabShowsPosts launches itself. The controller tests cover
 * publishing and comments, view answers that arrive late, reactions, saving and following. They
 * also cover cursor paging and its expiry, a refused empty post and a failed comment.
 */
package online.cyradex.android

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The feed through FeedController as FeedScreen makes it (vm.feedController()), against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private lateinit var app: Application

    @Before
    fun setUp() {
        TestBackend.start()
        app = ApplicationProvider.getApplicationContext()
    }

    /**
     * Without an argument a new user is signed up; the !! fails at once if login did not start.
     */
    private fun signedIn(user: TestBackend.User = TestBackend.signUp()): CyradexViewModel = CyradexViewModel(app).apply {
        await { !busy }
        val job = login(user.email, user.password)!!
        await { job.isCompleted }
        assertTrue(notice, signedIn)
    }

    /**
     * Polls every 10 ms for up to 30 s, idling the main looper each time so the model's
     * main-thread work runs.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Visibility is always "public"; original defaults to empty and comments to allowed.
     */
    private fun draft(text: String, original: String = "", comments: Boolean = true) =
        draftValue(mutableStateOf(text), mutableStateOf("public"), mutableStateOf(comments), mutableStateOf(original))

    /**
     * If the block throws nothing, the test fails with "no failure".
     */
    private suspend fun failure(block: suspend () -> Unit): Throwable =
        runCatching { block() }.exceptionOrNull() ?: throw AssertionError("no failure")

    @Test
    fun publishedPostIsFoundOpenedCommentedRepliedAndDeleted() = runBlocking {
        val feed = signedIn().feedController()
        // A successful publish clears the stored draft. first() reloads the list, which must then
        // hold the post with its text.
        val post = feed.publish(draft("Первая запись"))
        assertNull(feed.draft())
        feed.first()
        assertEquals("Первая запись", feed.items.first { it.getString("id") == post.getString("id") }.getString("text"))

        feed.open(post.getString("id"))
        // Surrounding spaces are trimmed. The reply below carries the top comment's id as its
        // parent, and the post then counts two comments.
        feed.comment("  Комментарий ", null)
        val top = feed.comments.single()
        assertEquals("Комментарий", top.getString("text"))
        feed.comment("Ответ", top.getString("id"))
        assertEquals(top.getString("id"), feed.comments.last().getString("parentId"))
        assertEquals(2L, feed.post!!.getLong("comments"))
        assertNull(feed.commentDraft())

        // Deleting the reply keeps it in the list marked deleted, and the count drops to one in
        // both the open post and the feed list.
        feed.deleteComment(feed.comments.last())
        assertTrue(feed.comments.last().getBoolean("deleted"))
        assertEquals(1L, feed.post!!.getLong("comments"))
        assertEquals(1L, feed.items.first { it.getString("id") == post.getString("id") }.getLong("comments"))
    }

    @Test
    fun postClosedOrReplacedWhileItsViewLoadsStaysSo() = runBlocking {
        val user = TestBackend.signUp()
        val (first, second) = signedIn(user).feedController().run { publish(draft("Первая")) to publish(draft("Вторая")) }
        // The same controller with a request whose view answer for the held path arrives late.
        var held: String? = null
        val late = Channel<Unit>()
        val feed = FeedController(app, user.id) { path, method, body ->
            Api().request(path, method, body, user.token).also { if (path == held) { held = null; late.receive() } }
        }
        suspend fun openLate(post: JSONObject, meanwhile: suspend () -> Unit) {
            held = "feed/posts/${post.getString("id")}/view"
            // open runs as a child of runBlocking, so it only progresses while the test suspends
            // in delay.
            val opening = launch { feed.open(post.getString("id")) }
            // held turning null means the view request has returned and open is now waiting on
            // late.
            while (held != null) delay(10)
            meanwhile()
            late.send(Unit)
            opening.join()
        }
        // Closing the post while its view loads must leave no open post after the late answer
        // arrives.
        openLate(first) { feed.closePost() }
        assertNull(feed.post)
        // Opening the second post while the first's view loads must keep the second open.
        openLate(first) { feed.open(second.getString("id")) }
        assertEquals(second.getString("id"), feed.post!!.getString("id"))
    }

    @Test
    fun reactionSaveAndFollowChangeTheSections() = runBlocking {
        val author = signedIn().feedController()
        val post = author.publish(draft("Для подписчиков"))
        val reader = signedIn().feedController()
        // The author is passed as not yet followed, and follow subscribes, so the following
        // section then holds the author's post marked as followed.
        reader.follow(JSONObject().put("authorId", post.getString("authorId")).put("following", false))
        reader.select("following")
        assertEquals(listOf(post.getString("id")), reader.items.map { it.getString("id") })
        assertTrue(reader.items.single().getBoolean("following"))

        assertEquals("heart", reader.react(reader.items.single(), "heart").optString("ownReaction"))
        // Passing null as the reaction removes it, so the key disappears from the returned post.
        assertFalse(reader.react(reader.items.single(), null).has("ownReaction"))

        assertTrue(reader.save(reader.items.single()).getBoolean("saved"))
        reader.select("saved")
        assertEquals(1, reader.items.size)
        // Unsaving inside the saved section drops the post from the list.
        reader.save(reader.items.single())
        assertTrue(reader.items.isEmpty())
    }

    @Test
    fun moreLoadsWithTheCursorAndAnExpiredCursorFlagsUpdates() = runBlocking {
        val author = signedIn().feedController()
        // With 25 posts, the first page holds 20; next loads the other 5 and leaves no cursor.
        repeat(25) { author.publish(draft("Запись $it")) }
        val vm = signedIn()
        val reader = vm.feedController()
        reader.follow(JSONObject().put("authorId", author.owner).put("following", false))
        reader.select("following")
        assertEquals(20, reader.items.size)
        reader.next()
        assertEquals((0 until 25).map { "Запись $it" }.toSet(), reader.items.map { it.getString("text") }.toSet())
        assertNull(reader.cursor)

        repeat(20) { author.publish(draft("Ещё $it")) }
        // After 20 more posts, first() reloads so a fresh cursor exists.
        reader.first()
        // Another screen of the same user changes the preferences, which expires the cursor.
        vm.feedController().preferences(false)
        // The next page is refused with 410, and the controller flags that updates are waiting.
        assertEquals(410, (failure { reader.next() } as ApiFailure).status)
        assertTrue(reader.updates)
    }

    @Test
    fun emptyPostIsRefusedAndTheDraftIsReleased() = runBlocking {
        val feed = signedIn().feedController()
        // A whitespace-only post is refused with 422; the controller is no longer pending, and the
        // draft stays stored with pending false.
        assertEquals(422, (failure { feed.publish(draft("   ")) } as ApiFailure).status)
        assertFalse(feed.pending)
        assertFalse(feed.draft()!!.getBoolean("pending"))
        // The released draft can be replaced and published.
        feed.saveDraft(draft("Текст"))
        assertEquals("Текст", feed.publish(draft("Текст")).getString("text"))
        assertNull(feed.draft())
    }

    @Test
    fun failedCommentKeepsItsDraftUntilDiscarded() = runBlocking {
        val feed = signedIn().feedController()
        // The post disallows comments, so the first comment is refused with 403, while its draft
        // keeps the text.
        val post = feed.publish(draft("Без комментариев", comments = false))
        feed.open(post.getString("id"))
        assertEquals(403, (failure { feed.comment("Первый", null) } as ApiFailure).status)
        assertEquals("Первый", feed.commentDraft()!!.getString("text"))
        // Only the same text may resend the stored id.
        assertEquals("Повторите сохранённый комментарий или удалите черновик", failure { feed.comment("Другой", null) }.message)
        feed.discardComment()
        assertNull(feed.commentDraft())
    }

    @Test
    fun feedTabShowsPosts() {
        val user = TestBackend.signUp()
        runBlocking { signedIn(user).feedController().publish(draft("Видна во вкладке")) }
        // The post is published before the activity starts, so the tab must load it from the
        // server; each wait allows up to 15 s.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Лента").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Видна во вкладке")).fetchSemanticsNodes().isNotEmpty() }
            // Publishing from the compose dialog opens the new post.
            compose.onNodeWithContentDescription("Новая запись").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput("Из диалога")
            compose.onNodeWithText("Опубликовать").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Публикация сохранена")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Из диалога").assertIsDisplayed()
            // The opened post's view is scrolled to the node with this text, which must exist
            // there.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Новый комментарий"))
        }
    }
}
