/*
 * Renders a padded text column for a lazy list item, with a heading and hint chosen from the
 * controller's current section and a fixed notice that the feed is open to the server, unlike
 * encrypted chats.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FeedEmptyItem(
    private val feed: FeedController,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = when {
                    feed.section == "following" -> "Пусть лента станет вашей"
                    else -> "Здесь начинается история"
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = when {
                    feed.section == "following" -> "Подпишитесь на авторов во вкладке «Для вас»."
                    feed.section == "saved" -> "Сохраняйте интересные публикации."
                    else -> "Опубликуйте первую запись и выберите, кто её увидит."
                },
            )
            // Shown for every section, in the smaller body style, below the heading and hint.
            Text(
                text = "Лента доступна серверу для доставки и модерации. " +
                    "Личные E2EE-чаты находятся отдельно.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
