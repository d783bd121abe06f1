/*
 * Bundles a FrameHeader with its ciphertext and signature, both carried as Strings.
 */
package online.cyradex.crypto

data class SealedMessage(
    val header: FrameHeader,
    val ciphertext: String,
    val signature: String,
)
