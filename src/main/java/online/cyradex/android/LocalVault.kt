package online.cyradex.android

import android.content.Context
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.io.IOException
import java.util.Base64

/**
 * Key/value store whose values are sealed with a Tink AEAD key, each bound to its key name. The
 * keyset is kept in preferences, wrapped by an Android Keystore key where the device has one.
 */
class LocalVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("cyradex_vault", Context.MODE_PRIVATE)
    private val aead = aead(context.applicationContext)

    fun seal(aad: String, plaintext: String): String =
        Base64.getEncoder().encodeToString(aead.encrypt(plaintext.toByteArray(Charsets.UTF_8), aad.toByteArray(Charsets.UTF_8)))

    fun open(aad: String, sealed: String): String =
        String(aead.decrypt(Base64.getDecoder().decode(sealed), aad.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)

    fun readStrict(key: String): String? = prefs.getString(key, null)?.let { open("vault/$key", it) }

    fun read(key: String): String? = runCatching { readStrict(key) }.getOrNull()

    fun write(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, seal("vault/$key", value)) }.apply()
    }

    fun writeDurable(key: String, value: String?) {
        val editor = prefs.edit().apply { if (value == null) remove(key) else putString(key, seal("vault/$key", value)) }
        if (!editor.commit()) throw IOException("Не удалось сохранить данные")
    }

    fun removePrefix(prefix: String) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        editor.apply()
    }

    private companion object {
        @Volatile private var shared: Aead? = null

        @Synchronized fun aead(context: Context): Aead = shared ?: run {
            AeadConfig.register()
            AndroidKeysetManager.Builder()
                .withSharedPref(context, "vault_keyset", "cyradex_vault_keys")
                .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                .withMasterKeyUri("android-keystore://cyradex_vault_master")
                .build().keysetHandle.getPrimitive(RegistryConfiguration.get(), Aead::class.java)
        }.also { shared = it }
    }
}
