package online.cyradex.android

import android.Manifest
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J8 on screen: a chat's draft shows with its player, and the microphone opens the recording panel.
@RunWith(RobolectricTestRunner::class)
class VoiceComposerTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun draftPlayerShowsAndMicrophoneRecordsUntilCancelled() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val vm = CyradexViewModel(app)
        val chat = UUID.randomUUID().toString()
        val recording = File.createTempFile("record-", ".ogg", app.cacheDir).apply { writeBytes(Random.nextBytes(512)) }
        vm.saveVoice(chat, recording, 2_000, listOf(9_000), send = false)
        // The save resumes on the main looper, which compose.waitUntil does not run here.
        val end = System.currentTimeMillis() + 10_000
        while (vm.voiceDrafts.isEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        compose.runOnUiThread { compose.activity.setContent { VoiceComposer(chat, vm) { microphone, _ -> microphone() } } }

        compose.onNodeWithText("Прослушать перед отправкой").assertIsDisplayed()
        compose.onNodeWithContentDescription("Прослушать голосовое").assertIsDisplayed()
        compose.onNodeWithText("0:02").assertIsDisplayed()
        compose.onNodeWithContentDescription("Записать голосовое: нажмите или удерживайте").performClick()
        compose.onNodeWithContentDescription("Пауза записи").assertIsDisplayed()
        compose.onNodeWithContentDescription("Остановить запись").assertIsDisplayed()
        // The panel's cancel follows the draft's delete button.
        compose.onAllNodesWithContentDescription("Удалить запись")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Пауза записи").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Записать голосовое: нажмите или удерживайте").assertIsDisplayed()
        assertEquals(1, vm.voiceDrafts.size)
    }
}
