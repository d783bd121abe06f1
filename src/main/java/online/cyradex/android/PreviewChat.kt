/*
 * Holds one chat list entry; unread defaults to zero, work to false.
 */
package online.cyradex.android

data class PreviewChat(val id: Int, val name: String, val initials: String, val preview: String, val time: String, val unread: Int = 0, val work: Boolean = false, val color: Long = 0xFFDEE8D2)
