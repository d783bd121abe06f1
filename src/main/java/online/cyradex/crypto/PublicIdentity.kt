/*
 * Pairs an encryption key and a signing key, each held as a String.
 */
package online.cyradex.crypto

data class PublicIdentity(
    val encryptionKey: String,
    val signingKey: String,
)
