/*
 * Builds the first lazy-list item of a conversation: a bold heading and one status line chosen
 * from view-model flags.
 */
package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Header item shown at the start of a conversation, describing whether messaging is available
 * and how it is protected.
 */
internal class RealConversationHeader(private val vm: CyradexViewModel) {
/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item's content.
 */
@Composable
fun LazyItemScope.Content() {
                                Column(Modifier.fillMaxWidth().padding(vertical=32.dp),verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
                                    Text("Начало вашего разговора",fontWeight=FontWeight.Bold,style=MaterialTheme.typography.headlineSmall)
                                    // Checks run in order. The MLS notice needs both mlsEnabled
                                    // and mlsApproved, so MLS enabled but unapproved falls through
                                    // to the device-code reminder when messagingEnabled is true.
                                    // With neither, a draft-only notice appears.
                                    Text(if(vm.mlsEnabled&&vm.mlsApproved)"Новые сообщения защищены сквозным шифрованием MLS."
                                         else if(vm.messagingEnabled)"Сверьте коды устройств с собеседником перед первым сообщением."
                                         else "Переписка пока недоступна. Можно сохранить личный черновик.")
                                }
                            }
}
