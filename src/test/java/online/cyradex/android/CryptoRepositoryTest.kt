/*
 * Tests CryptoRepository end-to-end between two users over TestBackend, each repository with its
 * own database file so two devices share one process. trusting stands for the user confirming
 * devices: when the block throws VerifyDevices, it trusts the listed devices for that owner in the
 * chat and runs the block once more. A second failure propagates. JUnit makes a new instance per
 * test, so every test gets new users and a new chat created by Alice.
 */
package online.cyradex.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoRepositoryTest {
    private val base = TestBackend.start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val api = Api(base)
    private val alice = TestBackend.signUp()
    private val bob = TestBackend.signUp()
    /**
     * The chat is created by Alice with Bob's username; only its id is kept.
     */
    private val chat = runBlocking {
        JSONObject(api.request("chats", "POST", JSONObject().put("username", bob.username), alice.token)).getString("id")
    }

    // The user compares the codes and confirms the devices the repository asks about.
    private suspend fun <T> trusting(repository: CryptoRepository, owner: String, block: suspend () -> T): T =
        try { block() } catch (verify: VerifyDevices) { repository.trust(owner, chat, verify.devices); block() }

    @Test
    fun queuedTextIsDecryptedByThePeer() = runBlocking {
        val mine = CryptoRepository(context, api, "alice.db")
        val theirs = CryptoRepository(context, api, "bob.db")
        mine.connect(alice.id, alice.token)
        theirs.connect(bob.id, bob.token)
        // The queued message stays pending in Alice's cache until synchronize sends it, and after
        // that it is no longer pending.
        trusting(mine, alice.id) { mine.queue(alice.id, alice.token, chat, bob.id, "Привет, Боб") }
        assertEquals(listOf(true), mine.cached(alice.id, chat).map { it.pending })
        assertEquals(listOf(false), mine.synchronize(alice.id, alice.token, chat, bob.id).map { it.pending })
        // Bob's synchronize returns the decrypted text, marked as not his own.
        val received = trusting(theirs, bob.id) { theirs.synchronize(bob.id, bob.token, chat, alice.id) }
        assertEquals(listOf("Привет, Боб" to false), received.map { it.text to it.mine })
    }

    @Test
    fun newPeerDeviceStopsSendingUntilTrusted() = runBlocking {
        val mine = CryptoRepository(context, api, "alice.db")
        val old = CryptoRepository(context, api, "bob.db")
        mine.connect(alice.id, alice.token)
        old.connect(bob.id, bob.token)
        trusting(mine, alice.id) { mine.queue(alice.id, alice.token, chat, bob.id, "первое") }
        mine.synchronize(alice.id, alice.token, chat, bob.id)
        // Bob's keys are wiped and a new device registers for him.
        old.deleteOwner(bob.id)
        val replaced = CryptoRepository(context, api, "bob2.db")
        replaced.connect(bob.id, bob.token)
        mine.queue(alice.id, alice.token, chat, bob.id, "второе")
        // Queuing succeeds without confirmation, but synchronize throws VerifyDevices for Bob's
        // new device, and the message stays pending in the cache.
        val verify = assertThrows(VerifyDevices::class.java) { runBlocking { mine.synchronize(alice.id, alice.token, chat, bob.id) } }
        assertEquals(listOf(bob.id), verify.devices.map { it.userId })
        assertEquals(listOf(true), mine.cached(alice.id, chat).filter { it.text == "второе" }.map { it.pending })
        // Once Alice trusts the listed device, the next synchronize sends the pending message, and
        // Bob's new device can decrypt it.
        mine.trust(alice.id, chat, verify.devices)
        mine.synchronize(alice.id, alice.token, chat, bob.id)
        val received = trusting(replaced, bob.id) { replaced.synchronize(bob.id, bob.token, chat, alice.id) }
        assertEquals(listOf("второе"), received.map { it.text })
    }
}
