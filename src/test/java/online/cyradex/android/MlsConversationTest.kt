/*
 * Runs CryptoRepository instances as separate phones in one process against an MLS-enabled
 * backend. Text sent over MLS decrypts on the peer, and a second device of the same user waits for
 * the first device's approval. It receives once approved and stops after it is revoked, and an
 * engine state copied into another user's record is refused. Each test instance gets the backend
 * base, two new users and a chat Alice opens with Bob through a direct API call. The helpers
 * device, sync and send wrap connect, synchronize, and queue followed by synchronize.
 */
package online.cyradex.android

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlsConversationTest {
    private val base = TestBackend.startMls()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val api = Api(base)
    private val alice = TestBackend.signUp(base = base)
    private val bob = TestBackend.signUp(base = base)
    /**
     * The chat id comes from POST chats with Bob's username under Alice's token, and every device
     * and sync below uses it.
     */
    private val chat = runBlocking {
        JSONObject(api.request("chats", "POST", JSONObject().put("username", bob.username), alice.token)).getString("id")
    }

    // Another phone: its own vault and databases inside this one test process.
    private class Phone(base: Context, val name: String) : ContextWrapper(base) {
        /**
         * Returning itself keeps code that asks for the application context inside this phone's
         * prefixed storage.
         */
        override fun getApplicationContext(): Context = this
        /**
         * Each preferences file name gets "name." in front, so each phone has its own vault.
         */
        override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name.$file", mode)
    }

    private suspend fun device(name: String, user: TestBackend.User, peer: TestBackend.User) =
        CryptoRepository(Phone(app, name), api, "$name.db").also {
            // Connects with the single shared chat, listing the peer as the other member.
            it.connect(user.id, user.token, true, listOf(RemoteChat(chat, peer.username, peer.id)))
        }

    private suspend fun sync(repository: CryptoRepository, user: TestBackend.User, peer: TestBackend.User) =
        repository.synchronize(user.id, user.token, chat, peer.id)

    private suspend fun send(repository: CryptoRepository, user: TestBackend.User, peer: TestBackend.User, text: String) {
        repository.queue(user.id, user.token, chat, peer.id, text)
        sync(repository, user, peer)
    }

    @Test
    fun twoUsersExchangeTextOverMls() = runBlocking {
        val a = device("a1", alice, bob)
        val b = device("b1", bob, alice)
        // The first device of a user is both MLS-enabled and approved right after connect.
        assertTrue(a.isMlsEnabled(alice.id) && a.mlsApproved(alice.id))
        send(a, alice, bob, "Привет по MLS")
        // Bob's sync returns Alice's message once, marked as not his.
        assertEquals(listOf("Привет по MLS" to false), sync(b, bob, alice).map { it.text to it.mine })
        send(b, bob, alice, "Ответ")
        // Alice's sync lists her own sent message before Bob's reply.
        assertEquals(listOf("Привет по MLS", "Ответ"), sync(a, alice, bob).map { it.text })
    }

    @Test
    fun secondDeviceIsApprovedThenRevoked() = runBlocking {
        val first = device("a1", alice, bob)
        val b = device("b1", bob, alice)
        send(first, alice, bob, "до второго")
        val second = device("a2", alice, bob)
        assertFalse(second.mlsApproved(alice.id))
        // Until approved, the new device's sync fails with ApiFailure code
        // device_approval_required.
        val waiting = assertThrows(ApiFailure::class.java) { runBlocking { second.synchronize(alice.id, alice.token, chat, bob.id) } }
        assertEquals("device_approval_required", waiting.code)
        // The first phone approves the pending login, as MlsDevicePanel does.
        first.refreshMls(alice.id, alice.token)
        // refreshMls has to run first so the first phone's directory holds the second device's
        // pending row.
        val row = pendingRow(first, second.mlsDeviceId(alice.id)!!)
        first.approveMls(alice.id, alice.token, row)
        second.refreshMls(alice.id, alice.token)
        assertTrue(second.mlsApproved(alice.id))
        send(b, bob, alice, "после одобрения")
        assertTrue("после одобрения" in sync(second, alice, bob).map { it.text })
        // Revoked, the second phone no longer receives.
        first.revokeMls(alice.id, alice.token, row)
        send(b, bob, alice, "после отзыва")
        assertTrue("после отзыва" in sync(first, alice, bob).map { it.text })
        // The revoked phone's sync may throw, so it is wrapped; only its local cache is checked.
        runCatching { sync(second, alice, bob) }
        assertFalse(second.cached(alice.id, chat).any { it.text == "после отзыва" })
    }

    private fun pendingRow(repository: CryptoRepository, device: String): JSONObject {
        val devices = repository.mlsDirectory(alice.id)!!.getJSONArray("devices")
        // single throws unless exactly one row has this device id and status pending.
        return (0 until devices.length()).map(devices::getJSONObject)
            .single { it.getJSONObject("device").getString("id") == device && it.getString("status") == "pending" }
    }

    @Test
    fun engineAnswerForAnotherSubjectIsRefused() = runBlocking {
        val database = MessageDatabase(app, LocalVault(app), "engine.db")
        // init stores the engine state for Alice under the record name mls-state/d1.
        MlsClient(database, alice.id, "d1", "f1").run(JSONObject().put("op", "init"))
        // Bob's record holds a state that the engine keeps for Alice's subject.
        database.saveSealedRecords(bob.id, mapOf("mls-state/d1" to database.sealedRecord(alice.id, "mls-state/d1")!!))
        val refused = assertThrows(MlsProtocolException::class.java) {
            runBlocking { MlsClient(database, bob.id, "d1", "f1").run(JSONObject().put("op", "key_package")) }
        }
        // The engine rejects the state with code identity_mismatch rather than acting for Bob.
        assertEquals("identity_mismatch", refused.code)
    }
}
