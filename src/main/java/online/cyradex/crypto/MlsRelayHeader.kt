/*
 * Describes one relayed group message: chat, group, sender device, kind, a Long epoch, member and
 * package id lists, and body and welcome hash strings.
 */
package online.cyradex.crypto

data class MlsRelayHeader(
    val chatId: String,
    val groupId: String,
    val messageId: String,
    val userId: String,
    val deviceId: String,
    val kind: String,
    val epoch: Long,
    val members: List<String>,
    val packageIds: List<String>,
    val bodyHash: String,
    val welcomeHash: String,
)
