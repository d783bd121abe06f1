/*
 * Wraps the voice flush for one fixed chat as a reusable suspend action.
 */
package online.cyradex.android

internal class RetryVoiceOutboxFlush(private val viewModel: CyradexViewModel, private val chatId: String) {
    suspend operator fun invoke() {
        viewModel.flushVoices(chatId)
    }
}
