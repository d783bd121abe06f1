/*
 * UI tests of demo mode under Robolectric, with no backend. JUnit applies rules by order, so the
 * factory rule at order 0 wraps the compose rule that launches the activity. The factory rule is
 * therefore in place before the activity starts and still in place after it finishes. Before each
 * test the demo is opened from the sign-in screen. The tests cover the work folder filter, adding,
 * editing, liking and deleting a note, archiving a chat, and leaving the demo.
 */
package online.cyradex.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Demo mode through the demo host, opened from the sign-in screen; no server.
@RunWith(RobolectricTestRunner::class)
class DemoTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openDemo() {
        // The demo button is scrolled into view first so the click lands on it.
        compose.onNodeWithText("Посмотреть демо").performScrollTo().performClick()
    }

    @Test
    fun workFolderShowsOnlyWorkChats() {
        compose.onNodeWithText("Работа").performClick()
        compose.onNodeWithText("Дизайн-команда").assertIsDisplayed()
        compose.onNodeWithText("CYRADEX • команда").assertIsDisplayed()
        // Chats from other folders, and the other folder tabs, are absent from the work folder.
        listOf("Избранное", "Алина", "Максим", "Выходные", "Архив").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun noteIsAddedEditedLikedAndDeleted() {
        compose.onNodeWithText("Избранное").performClick()
        // The only text field on the notes screen is the message input, so it is found by its
        // set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("купить хлеб")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.onNodeWithText("купить хлеб").assertIsDisplayed()
        // Editing puts the note back into the input, where its text is replaced and sent again;
        // afterwards only the new text exists.
        compose.onNodeWithContentDescription("Изменить").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("купить молоко")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.onNodeWithText("купить молоко").assertIsDisplayed()
        compose.onNodeWithText("купить хлеб").assertDoesNotExist()
        // Tapping the outline heart turns it into the filled one.
        compose.onNodeWithText("♡").performClick()
        compose.onNodeWithText("♥").assertIsDisplayed()
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("купить молоко").assertDoesNotExist()
        // Once the note is deleted, this notice is the text that shows.
        compose.onNodeWithText("Заметки видны только на этом устройстве").assertIsDisplayed()
    }

    @Test
    fun archivedChatIsFoundInTheArchive() {
        // A long press opens the chat's menu, where the archive action is.
        compose.onNodeWithText("Алина").performTouchInput { longClick() }
        compose.onNodeWithText("В архив").performClick()
        compose.onNodeWithText("Алина").assertDoesNotExist()
        compose.onNodeWithText("Архив").performClick()
        compose.onNodeWithText("Алина").assertIsDisplayed()
    }

    @Test
    fun exitReturnsToSignIn() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Выйти из демо").performClick()
        // Leaving the demo returns to the sign-in screen, which shows its sign-in button.
        compose.onNodeWithText("Войти").assertIsDisplayed()
    }
}
