package online.cyradex.android

import java.util.UUID
import kotlinx.coroutines.runBlocking
import online.cyradex.server.Backend
import org.json.JSONObject

/**
 * Starts the stand-in server once per JVM (shared through System properties, which every
 * Robolectric class loader sees) and signs test users up through the app's own Api.
 */
object TestBackend {
    class User(val email: String, val username: String, val password: String, val id: String, val token: String)

    /** The plain server (mlsTransportReady false); also points BuildConfig's URLs at it. */
    fun start(): String = boot("cyradex.api", false).also { System.getProperties().putIfAbsent("cyradex.ws", ws(it)) }

    /** A second server with mlsTransportReady true; only its base URL, BuildConfig is untouched. */
    fun startMls(): String = boot("cyradex.api.mls", true)

    fun ws(base: String) = base.replaceFirst("http", "ws") + "ws"

    private fun boot(key: String, mls: Boolean): String = synchronized(System.getProperties()) {
        System.getProperty(key) ?: Backend(mls).start().also { System.setProperty(key, it) }
    }

    /** The last code the server "e-mailed" to this address (sign-up or recovery). */
    fun code(email: String): String? = (System.getProperties()["cyradex.outbox"] as? Map<*, *>)?.get(email.lowercase()) as String?

    /** The push tokens the server stored for a user through push/device. */
    fun pushTokens(userId: String): Set<String> = ((System.getProperties()["cyradex.push"] as? Map<*, *>)?.get(userId) as? Set<*>)?.map { it as String }?.toSet().orEmpty()

    fun signUp(name: String = "u" + UUID.randomUUID().toString().take(8), base: String = start()): User = runBlocking {
        val api = Api(base)
        val email = "$name@test.example"
        val password = "secret-$name"
        api.request("auth/register", "POST", JSONObject().put("email", email).put("username", name).put("password", password))
        api.request("auth/verify-email", "POST", JSONObject().put("token", code(email)))
        val login = JSONObject(api.request("auth/login", "POST", JSONObject().put("email", email).put("password", password).put("deviceName", "Test")))
        User(email, name, password, login.getJSONObject("user").getString("id"), login.getString("token"))
    }
}

/** Starts the server before any test, so that BuildConfig, in whichever class loader, reads its URLs. */
class TestBackendListener : org.junit.runner.notification.RunListener() {
    override fun testRunStarted(description: org.junit.runner.Description?) {
        TestBackend.start()
    }
}
