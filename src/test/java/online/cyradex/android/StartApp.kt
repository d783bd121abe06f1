/*
 * Runs the app end to end against the local test server. Two users sign up, and one opens a chat
 * with the other. The network is made to look validated, and MainActivity logs in through its view
 * model. The main looper is driven until the chat list is loaded or 20 seconds pass, and then the
 * decor view is drawn to a PNG.
 */
package online.cyradex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

// The README's start command: the stand-in server, a user signed in through the app, MainActivity
// under Robolectric, and a PNG of its screen in target/start.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val fresh = FreshViewModelFactory()

    @Test
    fun start() {
        TestBackend.start()
        val user = TestBackend.signUp()
        val peer = TestBackend.signUp()
        // This chat is what makes vm.chats non-empty; without it the wait below would always run
        // out its 20 seconds.
        runBlocking { Api().request("chats", "POST", JSONObject().put("username", peer.username), user.token) }
        // The host's network is up and validated, as on a phone.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ViewModelProvider returns the instance already held in the activity's store, or creates
        // and stores one, so the login acts on the activity's own view model.
        val vm = ViewModelProvider(activity)[CyradexViewModel::class.java]
        vm.login(user.email, user.password)
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        // On timeout the loop just ends: the screenshot is still written, and the printed line
        // shows how far sign-in got.
        while ((!vm.signedIn || vm.busy || !vm.connected || vm.chats.isEmpty()) && System.currentTimeMillis() < deadline) {
            // idleFor moves the paused main looper's clock and runs whatever falls due; the real
            // sleep gives the server and network threads time to answer.
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        looper.idleFor(Duration.ofMillis(500))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // outputStream throws if the target folder does not exist; PNG is lossless, so the quality
        // of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START signedIn=${vm.signedIn} chats=${vm.chats.size} screen ${view.width}x${view.height} -> target/start.png")
    }
}
