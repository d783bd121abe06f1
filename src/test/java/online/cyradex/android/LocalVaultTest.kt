/*
 * Checks LocalVault on Robolectric's shared preferences. Plain and durable writes read back, and
 * removePrefix drops only keys under that exact prefix. A sealed value opens only under the string
 * it was sealed with. A stored value moved to another key or with one character changed makes
 * readStrict throw, while read returns null.
 */
package online.cyradex.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.GeneralSecurityException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalVaultTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val vault = LocalVault(context)

    @Test
    fun valuesReadBackAndAreRemoved() {
        vault.write("session", "token-1")
        vault.writeDurable("crypto.trust.a.chat", "{}")
        vault.writeDurable("crypto.trust.ab.chat", "{}")
        // A second LocalVault over the same context reads the value, so it is read from storage
        // and not from this instance.
        assertEquals("token-1", LocalVault(context).read("session"))
        assertEquals("{}", vault.readStrict("crypto.trust.a.chat"))
        // "crypto.trust.ab.chat" starts with "crypto.trust.a" but not with the trailing dot, so it
        // must survive this removal.
        vault.removePrefix("crypto.trust.a.")
        assertNull(vault.readStrict("crypto.trust.a.chat"))
        assertEquals("{}", vault.readStrict("crypto.trust.ab.chat"))
        // Writing null clears the key, so read then returns null.
        vault.write("session", null)
        assertNull(vault.read("session"))
    }

    @Test
    fun sealedValueOpensOnlyUnderItsAad() {
        val sealed = vault.seal("messages/a/chat/1/body", "привет")
        assertEquals("привет", vault.open("messages/a/chat/1/body", sealed))
        // The same sealed text under another aad string must not open.
        assertThrows(GeneralSecurityException::class.java) { vault.open("messages/a/chat/2/body", sealed) }
    }

    @Test
    fun readStrictThrowsOnTamperedValue() {
        vault.write("session", "token-1")
        vault.write("me", "{}")
        // The test edits the vault's preferences file directly, under the name the vault stores
        // into.
        val prefs = context.getSharedPreferences("cyradex_vault", Context.MODE_PRIVATE)
        // A value moved under another key no longer opens.
        prefs.edit().putString("me", prefs.getString("session", null)).commit()
        assertThrows(GeneralSecurityException::class.java) { vault.readStrict("me") }
        // For the same unopenable value, read returns null where readStrict throws.
        assertNull(vault.read("me"))
        val sealed = prefs.getString("session", null)!!
        // Character 10 becomes B if it was A and A otherwise, so the stored string always changes.
        val flipped = sealed.substring(0, 10) + (if (sealed[10] == 'A') 'B' else 'A') + sealed.substring(11)
        prefs.edit().putString("session", flipped).commit()
        assertThrows(GeneralSecurityException::class.java) { vault.readStrict("session") }
    }
}
