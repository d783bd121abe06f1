/*
 * Immutable display state for one call; only id, chat, name, status and video lack defaults.
 */
package online.cyradex.android

/**
 * As a data class, copy() produces updated states, and equality compares every field, including
 * revision.
 */
data class CallUi(
    val id: String,
    val chat: String,
    val name: String,
    val status: String,
    val video: Boolean,
    val muted: Boolean = false,
    val held: Boolean = false,
    val connectedAt: Long = 0,
    val revision: Int = 0,
    val error: String = "",
    val host: Boolean = false,
    val remoteSpeaking: Boolean = false,
    val outgoing: Boolean = false
)
