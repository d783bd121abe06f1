/*
 * Holds one remote chat as an immutable value; only id, username and peerId lack defaults.
 */
package online.cyradex.android

data class RemoteChat(
    val id: String,
    val username: String,
    val peerId: String,
    val lastSeq: Long = 0,
    val lastActivity: Long = 0,
    val unread: Long = 0,
    val pinned: Boolean = false,
    val readSeq: Long = 0,
    val peerReadSeq: Long = 0,
)
