/*
 * An immutable note; reply and liked have defaults, so callers may omit them.
 */
package online.cyradex.android

data class LocalNote(val id: String, val text: String, val createdAt: Long, val reply: String = "", val liked: Boolean = false)
