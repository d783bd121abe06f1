package online.cyradex.android

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// Sign-up, the chat list, a conversation, device codes, voice messages and the refused empty sign-in, through MainActivity against the stand-in server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass
        fun server() { TestBackend.start() }
    }

    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    // A tap made while a live sync keeps the view model busy is dropped by the app, so the test
    // taps the first enabled of these buttons again until done() holds.
    private fun tapUntil(vararg buttons: SemanticsMatcher, done: () -> Boolean) = waitFor {
        done() || false.also { buttons.firstOrNull { has(it and isEnabled()) }?.let { compose.onNode(it).performClick() } }
    }

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
        waitFor("ВАШИ РАЗГОВОРЫ")
        // Signed in; the device is registered once the sign-in action is over.
        val vm = ViewModelProvider(compose.activity)[CyradexViewModel::class.java]
        waitFor { !vm.busy }
    }

    @Test
    fun signUpEnterCodeAndSignIn() {
        val name = "u" + UUID.randomUUID().toString().take(8)
        val email = "$name@test.example"
        compose.onNodeWithText("Создать аккаунт").performClick()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Имя пользователя").performTextInput(name)
        compose.onNodeWithText("Пароль").performTextInput("secret-$name")
        compose.onNodeWithText("Создать аккаунт").performClick()
        waitFor("Введите код из письма")
        // The code can be sent again only after a minute.
        compose.onNodeWithText("Отправить код снова через", substring = true).assertIsNotEnabled()
        compose.onNodeWithText("Код из письма").performTextInput(TestBackend.code(email)!!)
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor("Email подтверждён. Войдите в аккаунт")
        // The sign-in form keeps the e-mail and password just entered.
        compose.onNodeWithText("Войти").performClick()
        waitFor("ВАШИ РАЗГОВОРЫ")
        compose.onNodeWithText("Пока нет разговоров").assertIsDisplayed()
        // Connectivity: the host's network is not validated here, and the root says so.
        compose.onNodeWithText("Нет сети").assertExists()
    }

    @Test
    fun emptySignInIsRefused() {
        compose.onNodeWithText("Войти").performClick()
        waitFor("Неверная почта или пароль")
        compose.onNodeWithText("Войти").assertIsDisplayed()
        assertFalse(compose.onAllNodesWithText("ВАШИ РАЗГОВОРЫ").fetchSemanticsNodes().isNotEmpty())
    }

    // The host's network turns validated; the view models hear it through their network callbacks.
    private fun online() {
        val connectivity = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /** Online, the peer signs in, this phone signs in on screen, and the peer creates a chat with it. */
    private fun chatWithPeer(me: TestBackend.User, peer: TestBackend.User): Pair<CyradexViewModel, RemoteChat> {
        online()
        // The peer runs the app's own view model; it is made before the sign-in below stores a session.
        val peerVm = CyradexViewModel(ApplicationProvider.getApplicationContext<Application>())
        peerVm.login(peer.email, peer.password)
        waitFor { peerVm.signedIn && !peerVm.busy }
        signIn(me.email, me.password)
        peerVm.createChat(me.username) {}
        waitFor { peerVm.chats.isNotEmpty() && !peerVm.busy }
        return peerVm to peerVm.chats.single()
    }

    @Test
    fun peerMessageIsListedAndTheReplyReachesThePeer() {
        val me = TestBackend.signUp()
        val peer = TestBackend.signUp()
        val (peerVm, chat) = chatWithPeer(me, peer)
        // A first message is refused until the peer has compared the device codes.
        peerVm.sendMessage(chat.id, "Привет от собеседника") {}
        waitFor { peerVm.verificationDevices.isNotEmpty() && !peerVm.busy }
        // Device codes: how the peer's phone shows this phone's code, 16 groups of 4.
        val myCode = peerVm.verificationDevices.single().fingerprint.chunked(4).joinToString(" ")
        assertEquals(16, myCode.split(" ").size)
        peerVm.confirmDevices(chat.id)
        waitFor { !peerVm.busy }
        peerVm.sendMessage(chat.id, "Привет от собеседника") {}
        waitFor { !peerVm.busy }
        // The chat arrives live; opened, it asks for the codes, then shows the message.
        waitFor("@${peer.username}")
        compose.onNodeWithText("@${peer.username}").performClick()
        waitFor("Коды")
        // The dialog shows this phone's own code as the peer's phone does.
        tapUntil(hasText("Коды")) { has(hasText(myCode)) }
        tapUntil(hasText("Коды совпадают"), hasText("Коды")) { has(hasText("Привет от собеседника")) }
        // Chat list: a new message from the peer shows in the list as the chat's preview.
        compose.onNodeWithContentDescription("Назад").performClick()
        peerVm.sendMessage(chat.id, "Как дела?") {}
        waitFor("Как дела?")
        // Conversation: open it, send a text, and the peer reads it.
        compose.onNodeWithText("@${peer.username}").performClick()
        compose.onNodeWithText("Сообщение").performTextInput("Ответ")
        // Sent: the field is cleared and the message is no longer waiting in the outbox.
        tapUntil(hasContentDescription("Отправить")) { !has(hasText("Ответ") and hasSetTextAction()) }
        waitFor { has(hasText("Ответ")) && !has(hasText("Ожидает отправки")) }
        peerVm.openConversation(chat.id)
        waitFor { peerVm.messages.any { it.text == "Ответ" && !it.mine } }
    }

    @Test
    fun voiceMessageIsRecordedPlayedSentAndDecryptedByThePeer() {
        val me = TestBackend.signUp()
        val peer = TestBackend.signUp()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (peerVm, chat) = chatWithPeer(me, peer)
        waitFor("@${peer.username}")
        compose.onNodeWithText("@${peer.username}").performClick()
        // A tap on the microphone locks the recording; two seconds pass on the phone's clock.
        compose.onNodeWithContentDescription("Записать голосовое: нажмите или удерживайте").performClick()
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); has(hasText("0:02")) }
        // Paused, the microphone writes no more: these are the recording's bytes.
        compose.onNodeWithContentDescription("Пауза записи").performClick()
        val recorded = compose.activity.cacheDir.listFiles()!!.single { it.name.startsWith("record-") }.readBytes()
        compose.onNodeWithContentDescription("Остановить запись").performClick()
        waitFor("Прослушать перед отправкой")
        compose.onNodeWithText("0:02").assertIsDisplayed()
        // The draft plays to its end.
        compose.onNodeWithContentDescription("Прослушать голосовое").performClick()
        waitFor { has(hasContentDescription("Пауза")) }
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); has(hasText("0:02 · прослушано")) }
        // Sent once the codes are compared; the peer's app downloads and decrypts the same bytes.
        val vm = ViewModelProvider(compose.activity)[CyradexViewModel::class.java]
        tapUntil(hasText("Коды совпадают"), hasText("Коды"), hasText("Отправить")) { vm.voiceDrafts.isEmpty() && !vm.busy }
        peerVm.openConversation(chat.id)
        waitFor { peerVm.verificationDevices.isNotEmpty() && !peerVm.busy }
        peerVm.confirmDevices(chat.id)
        waitFor { peerVm.messages.any { VoiceClip.parse(it.text) != null } }
        val clip = peerVm.messages.firstNotNullOf { VoiceClip.parse(it.text) }
        assertArrayEquals(recorded, runBlocking { peerVm.prepareVoice(clip) }.readBytes())
    }
}
