/*
 * One chat message as plain data; id is always present, but seq may be null.
 */
package online.cyradex.android

data class ChatMessage(
    val id: String,
    val seq: Long?,
    val text: String,
    val createdAt: Long,
    val mine: Boolean,
    val pending: Boolean
)
