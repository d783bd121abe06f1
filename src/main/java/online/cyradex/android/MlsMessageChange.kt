/*
 * One message to store in a chat, with an optional pending request string.
 */
package online.cyradex.android

data class MlsMessageChange(
    val chat: String,
    val message: ChatMessage,
    val pendingRequest: String? = null
)
