/*
 * Shows VoiceComposer alone in MainActivity, with a view model built for the test. It taps the
 * microphone, lets a second of recording time pass and deletes the recording. It then checks that
 * the idle microphone button returns, with no draft saved and no record- file left in the cache.
 */
package online.cyradex.android

import android.Manifest
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Voice messages on screen: the microphone opens the recording panel, whose cancel keeps nothing.
@RunWith(RobolectricTestRunner::class)
class VoiceComposerTest {
    /**
     * Order 0 makes this the outer rule, so it is applied before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun microphoneRecordsUntilCancelledAndKeepsNoDraft() {
        val app = compose.activity.application
        // Android requires RECORD_AUDIO for microphone capture, so it is granted before the tap
        // starts recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val vm = CyradexViewModel(app)
        val chat = UUID.randomUUID().toString()
        compose.runOnUiThread { compose.activity.setContent { VoiceComposer(chat, vm) { microphone, _ -> microphone() } } }

        compose.onNodeWithContentDescription("Записать голосовое: нажмите или удерживайте").performClick()
        compose.onNodeWithContentDescription("Пауза записи").assertIsDisplayed()
        compose.onNodeWithContentDescription("Остановить запись").assertIsDisplayed()
        // Advances Robolectric's clock, which the recorder shadow reads, so the recording is a
        // second long before it is deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithContentDescription("Удалить запись").performClick()
        // Polls for up to 10 seconds until no pause button is left, so the checks below see the
        // idle panel.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Пауза записи").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Записать голосовое: нажмите или удерживайте").assertIsDisplayed()
        assertTrue(vm.voiceDrafts.isEmpty())
        // The recorder's file is gone with the recording.
        compose.waitUntil(10_000) { app.cacheDir.listFiles()!!.none { it.name.startsWith("record-") } }
    }
}
