/*
 * Draws a back arrow in the top bar only while a chat is open or the archive is shown; tapping it
 * either closes the chat or leaves the archive.
 */
package online.cyradex.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DemoCyradexNavigationContent(
    private val chat: PreviewChat?,
    private val selected: MutableState<Int?>,
    private val chatSearch: MutableState<Boolean>,
    private val messageQuery: MutableState<String>,
    private val archive: MutableState<Boolean>,
) {
    @Composable
operator fun invoke() {
        // Closing a chat comes before leaving the archive: with both active, one tap clears the
        // selection, the search flag and the query, and archive stays true until a second tap.
        if (chat != null || archive.value) IconButton(onClick = { if (chat != null) { selected.value = null; chatSearch.value = false; messageQuery.value = "" } else archive.value = false }) { Icon(Icons.Outlined.ArrowBack, "Назад") }
    }
}
