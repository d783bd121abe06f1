/*
 * Disposal hook for an open conversation that hands its scroll position and draft to the view
 * model before closing it.
 */
package online.cyradex.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ConversationDisposable(private val vm: CyradexViewModel, private val chat: RemoteChat, private val state: LazyListState, private val draft: MutableState<String>) : DisposableEffectResult {
    override fun dispose() {
    // Scroll and draft are read and saved before closeConversation runs.
    vm.saveScroll(chat.id,state.firstVisibleItemIndex,state.firstVisibleItemScrollOffset); vm.saveDraft(chat.id,draft.value); vm.closeConversation(chat.id)
}
}
