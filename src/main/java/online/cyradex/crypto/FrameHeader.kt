/*
 * Holds the chat, message, sender, recipient and fingerprint strings for one frame between two
 * devices; version defaults to 1.
 */
package online.cyradex.crypto

data class FrameHeader(
    val chatId: String,
    val messageId: String,
    val senderUserId: String,
    val senderDeviceId: String,
    val recipientUserId: String,
    val recipientDeviceId: String,
    val senderFingerprint: String,
    val recipientFingerprint: String,
    val version: Int = 1,
)
