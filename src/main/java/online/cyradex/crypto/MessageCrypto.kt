/*
 * MessageCrypto creates device identities made of two Tink keysets, one HPKE encryption keyset and
 * one Ed25519 signing keyset, each held as a base64 string. It uses them to sign and verify
 * labelled statements and to seal one-to-one messages. Every signed or hashed payload passes
 * through fields, which length-prefixes each string after a fixed label, so each statement kind
 * and version gets its own byte layout. Base64 input is accepted by decode only in canonical form
 * and under a per-use size cap. Verification paths validate the public identity, directly or
 * through fingerprint, before checking a signature, and decrypt checks the sender's signature
 * before opening the ciphertext.
 */
package online.cyradex.crypto

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.PublicKeySign
import com.google.crypto.tink.PublicKeyVerify
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.signature.PredefinedSignatureParameters
import com.google.crypto.tink.signature.SignatureConfig
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

object MessageCrypto {
 /**
  * Object initialisation runs on first access, so the hybrid and signature configs are registered
  * before any method asks a keyset for a primitive.
  */
 init {
  HybridConfig.register(); SignatureConfig.register()
 }

 /**
  * validate compares each parsed encryption key to this value by equality, so changing any setting
  * here makes every existing identity fail validation.
  */
 private val hpke = HpkeParameters.builder()
  .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
  .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
  .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
  .setVariant(HpkeParameters.Variant.TINK).build()

 private val encoder = Base64.getEncoder()
 private val decoder = Base64.getDecoder()
 private fun encode(bytes: ByteArray) = encoder.encodeToString(bytes)
 /**
  * max is a byte limit. The encoded length is rejected above max * 2 before any decoding work.
  * Re-encoding and comparing rejects any input that decodes but is not the exact padded encoding.
  * For example, with max 128, a 64-byte signature encodes to 88 characters and passes, while 300
  * characters fail before decoding.
  */
 private fun decode(value: String, max: Int = 16 * 1024): ByteArray {
  if (value.length > max * 2) throw GeneralSecurityException("Encoded value too large")
  // Turning the decoder's IllegalArgumentException into GeneralSecurityException lets callers
  // catch a single exception type for every rejection.
  val bytes = try { decoder.decode(value) } catch (_: IllegalArgumentException) { throw GeneralSecurityException("Invalid base64") }
  if (bytes.size > max || encode(bytes) != value) throw GeneralSecurityException("Noncanonical or oversized base64")
  return bytes
 }

 // Each field is written as a 4-byte length followed by its UTF-8 bytes.
 private fun fields(vararg values: String): ByteArray = ByteArrayOutputStream().use { output ->
  DataOutputStream(output).use { stream -> values.forEach { value ->
   val bytes = value.toByteArray(Charsets.UTF_8); if (bytes.size > 32768) throw GeneralSecurityException("Field too large")
   // The big-endian length prefix makes the output unambiguous: ("a", "bc") gives 00000001 61
   // 00000002 6263, which differs from ("ab", "c").
   stream.writeInt(bytes.size); stream.write(bytes)
  } }
  // The buffer is read only after the DataOutputStream block has closed and flushed.
  output.toByteArray()
 }

 /**
  * The parse without secret access rejects keysets that carry private key material, and the input
  * is capped at 4 KiB.
  */
 private fun publicHandle(serialized: String): KeysetHandle =
  TinkProtoKeysetFormat.parseKeysetWithoutSecret(decode(serialized, 4 * 1024))

 /**
  * This parse exposes private keys, and the input is capped at 8 KiB.
  */
 private fun privateHandle(serialized: String): KeysetHandle =
  TinkProtoKeysetFormat.parseKeyset(decode(serialized, 8 * 1024), InsecureSecretKeyAccess.get())

 /**
  * Both returned strings contain secret key material, so the PrivateIdentity is the device's whole
  * secret.
  */
 fun generateIdentity(): PrivateIdentity {
  val encryption = encode(TinkProtoKeysetFormat.serializeKeyset(KeysetHandle.generateNew(hpke), InsecureSecretKeyAccess.get()))
  val signing = encode(TinkProtoKeysetFormat.serializeKeyset(KeysetHandle.generateNew(PredefinedSignatureParameters.ED25519), InsecureSecretKeyAccess.get()))
  return PrivateIdentity(encryption, signing)
 }

 /**
  * The private keysets are re-parsed on every call, so callers that write
  * fingerprint(publicIdentity(identity)) pay that parsing cost each time.
  */
 fun publicIdentity(identity: PrivateIdentity) = PublicIdentity(
  encode(TinkProtoKeysetFormat.serializeKeysetWithoutSecret(privateHandle(identity.encryptionKey).publicKeysetHandle)),
  encode(TinkProtoKeysetFormat.serializeKeysetWithoutSecret(privateHandle(identity.signingKey).publicKeysetHandle)),
 )

 /**
  * The method returns nothing and throws on the first failed check: exactly one key per keyset,
  * then the expected type URLs, then parameters equal to hpke and ED25519. Building both
  * primitives at the end makes unusable key material fail here rather than at first use.
  */
 fun validate(identity: PublicIdentity) {
  val enc = publicHandle(identity.encryptionKey); val sign = publicHandle(identity.signingKey)
  if (enc.size() != 1 || sign.size() != 1) throw GeneralSecurityException("Expected one key per purpose")
  val encType = enc.keysetInfo.getKeyInfo(0).typeUrl; val signType = sign.keysetInfo.getKeyInfo(0).typeUrl
  if (encType != "type.googleapis.com/google.crypto.tink.HpkePublicKey" || signType != "type.googleapis.com/google.crypto.tink.Ed25519PublicKey") throw GeneralSecurityException("Unsupported identity key type")
  if (enc.getAt(0).key.parameters != hpke || sign.getAt(0).key.parameters != PredefinedSignatureParameters.ED25519) throw GeneralSecurityException("Unsupported identity parameters")
  enc.getPrimitive(HybridEncrypt::class.java); sign.getPrimitive(PublicKeyVerify::class.java)
 }

 /**
  * The hash covers the base64 strings as given, not the decoded keys, so the same keys in another
  * serialization give another fingerprint. The output is 64 lowercase hex characters, the form the
  * regex checks below require.
  */
 fun fingerprint(identity: PublicIdentity): String {
  validate(identity)
  return MessageDigest.getInstance("SHA-256").digest(fields("CYRADEX identity v1", identity.encryptionKey, identity.signingKey)).joinToString("") { "%02x".format(it) }
 }

 /**
  * A 64-character fingerprint becomes 16 groups of four characters separated by spaces.
  */
 fun displayFingerprint(identity: PublicIdentity) = fingerprint(identity).chunked(4).joinToString(" ")

 /**
  * The signature covers the fingerprint of both public keys, binding the encryption key as well as
  * the signing key to the registration. verifyRegistration must rebuild the same fields in the
  * same order.
  */
 fun registrationProof(identity: PrivateIdentity, userId: String, sessionId: String, nonce: String, deviceId: String): String {
  val public = publicIdentity(identity)
  return encode(privateHandle(identity.signingKey).getPrimitive(PublicKeySign::class.java).sign(
   fields(
    "CYRADEX device registration v1",
    userId,
    sessionId,
    nonce,
    deviceId,
    fingerprint(public),
   )
  ))
 }

 fun verifyRegistration(
  identity: PublicIdentity,
  userId: String,
  sessionId: String,
  nonce: String,
  deviceId: String,
  proof: String,
 ) {
  validate(identity)
  // 64 * 2 caps the decoded proof at 128 bytes.
  publicHandle(identity.signingKey).getPrimitive(PublicKeyVerify::class.java).verify(
   decode(proof, 64 * 2),
   fields(
    "CYRADEX device registration v1",
    userId,
    sessionId,
    nonce,
    deviceId,
    fingerprint(identity),
   )
  )
 }

 /**
  * parts[0] is the label, and the matching verify call must pass an identical list for the
  * signature to check.
  */
 private fun identityProof(identity: PrivateIdentity, parts: List<String>): String =
  encode(privateHandle(identity.signingKey).getPrimitive(PublicKeySign::class.java).sign(fields(*parts.toTypedArray())))

 private fun verifyIdentityProof(identity: PublicIdentity, proof: String, parts: List<String>) {
  validate(identity)
  publicHandle(identity.signingKey).getPrimitive(PublicKeyVerify::class.java).verify(decode(proof, 64 * 2), fields(*parts.toTypedArray()))
 }

 /**
  * This only builds bytes and signs nothing. Its label differs from the MLS key binding label, so
  * the two payloads never share bytes.
  */
 fun mlsPossessionPayload(user: String, device: String, fingerprint: String, key: String): ByteArray =
  fields("CYRADEX MLS key possession v2", user, device, fingerprint, key)

 fun mlsKeyProof(identity: PrivateIdentity, user: String, device: String, mlsKey: String): String =
  identityProof(identity, listOf("CYRADEX MLS key binding v2", user, device, fingerprint(publicIdentity(identity)), mlsKey))

 fun verifyMlsKey(identity: PublicIdentity, user: String, device: String, mlsKey: String, proof: String) =
  verifyIdentityProof(identity, proof, listOf("CYRADEX MLS key binding v2", user, device, fingerprint(identity), mlsKey))
 /**
  * The account root statement has the same fields as the MLS key binding and differs only in its
  * label, which keeps one signature from serving as the other.
  */
 fun accountRootProof(identity: PrivateIdentity, user: String, device: String, mlsKey: String): String =
  identityProof(identity, listOf("CYRADEX account root v2", user, device, fingerprint(publicIdentity(identity)), mlsKey))

 fun verifyAccountRoot(identity: PublicIdentity, user: String, device: String, mlsKey: String, proof: String) =
  verifyIdentityProof(identity, proof, listOf("CYRADEX account root v2", user, device, fingerprint(identity), mlsKey))
 /**
  * generation is signed as its decimal string, so 3 becomes "3".
  */
 fun rootLinkProof(identity: PrivateIdentity, user: String, device: String, rootFingerprint: String, generation: Long, rootMlsKey: String): String =
  identityProof(identity, listOf("CYRADEX account root link v2", user, device, fingerprint(publicIdentity(identity)), rootFingerprint, generation.toString(), rootMlsKey))

 fun verifyRootLink(identity: PublicIdentity, user: String, device: String, rootFingerprint: String, generation: Long, rootMlsKey: String, proof: String) =
  verifyIdentityProof(identity, proof, listOf("CYRADEX account root link v2", user, device, fingerprint(identity), rootFingerprint, generation.toString(), rootMlsKey))
 /**
  * The approval includes a nonce, and the revocation statement below carries no nonce.
  */
 fun mlsDeviceApproval(identity: PrivateIdentity, user: String, rootFingerprint: String, generation: Long, parent: String, target: String, targetFingerprint: String, mlsKey: String, nonce: String) =
  identityProof(identity, listOf("CYRADEX MLS device certificate v2", user, rootFingerprint, generation.toString(), parent, target, targetFingerprint, mlsKey, nonce))

 fun verifyMlsDeviceApproval(identity: PublicIdentity, user: String, rootFingerprint: String, generation: Long, parent: String, target: String, targetFingerprint: String, mlsKey: String, nonce: String, proof: String) =
  verifyIdentityProof(identity, proof, listOf("CYRADEX MLS device certificate v2", user, rootFingerprint, generation.toString(), parent, target, targetFingerprint, mlsKey, nonce))

 fun mlsDeviceRevocation(identity: PrivateIdentity, user: String, rootFingerprint: String, generation: Long, parent: String, target: String, targetFingerprint: String, mlsKey: String) =
  identityProof(identity, listOf("CYRADEX MLS device revocation v2", user, rootFingerprint, generation.toString(), parent, target, targetFingerprint, mlsKey))

 fun verifyMlsDeviceRevocation(identity: PublicIdentity, user: String, rootFingerprint: String, generation: Long, parent: String, target: String, targetFingerprint: String, mlsKey: String, proof: String) =
  verifyIdentityProof(identity, proof, listOf("CYRADEX MLS device revocation v2", user, rootFingerprint, generation.toString(), parent, target, targetFingerprint, mlsKey))
 /**
  * The hash covers the decoded bytes, capped at 2,000,000, and the hex output matches the
  * 64-character digest that packageParts requires.
  */
 fun mlsWireDigest(value: String) = MessageDigest.getInstance("SHA-256").digest(decode(value, 2_000_000)).joinToString("") { "%02x".format(it) }

 /**
  * UUID.toString yields lowercase hyphenated text, so uppercase input, or a short form such as
  * "1-1-1-1-1" that fromString accepts and then pads, fails the equality check.
  */
 private fun canonicalId(value: String) {
  if (runCatching { UUID.fromString(value).toString() }.getOrNull() != value) throw GeneralSecurityException("Noncanonical identifier")
 }

 private fun packageParts(user: String, device: String, id: String, expires: Long, digest: String): List<String> {
  listOf(user, device, id).forEach(::canonicalId)
  // expires must be zero or greater, and digest must be exactly 64 lowercase hex characters.
  if (expires < 0 || !Regex("[0-9a-f]{64}").matches(digest)) throw GeneralSecurityException("Invalid package context")
  return listOf("CYRADEX MLS key package v2", user, device, id, expires.toString(), digest)
 }

 fun mlsPackageProof(identity: PrivateIdentity, user: String, device: String, id: String, expires: Long, digest: String) =
  identityProof(identity, packageParts(user, device, id, expires, digest))

 fun verifyMlsPackage(identity: PublicIdentity, user: String, device: String, id: String, expires: Long, digest: String, proof: String) =
  verifyIdentityProof(identity, proof, packageParts(user, device, id, expires, digest))

 private fun relayParts(header: MlsRelayHeader): List<String> {
  (listOf(header.chatId, header.groupId, header.messageId, header.userId, header.deviceId) + header.members + header.packageIds).forEach(::canonicalId)
  // members must hold 1 to 32 ids and packageIds 0 to 32, each already distinct and sorted, so
  // every set has one encoding. For example, [b, a] is rejected and [a, b] is accepted. Joining
  // with commas stays unambiguous because canonical UUIDs contain no commas.
  if (header.epoch !in 0..9_007_199_254_740_990L || header.kind !in listOf("application", "commit") || header.members.isEmpty() || header.members.size > 32 || header.packageIds.size > 32 || header.members != header.members.distinct().sorted() || header.packageIds != header.packageIds.distinct().sorted() || !Regex("[0-9a-f]{64}").matches(header.bodyHash) || !Regex("[0-9a-f]{64}").matches(header.welcomeHash)) throw GeneralSecurityException("Invalid relay context")
  return listOf("CYRADEX MLS relay v2", header.chatId, header.groupId, header.messageId, header.userId, header.deviceId, header.kind, header.epoch.toString(), header.members.joinToString(","), header.packageIds.joinToString(","), header.bodyHash, header.welcomeHash)
 }

 fun mlsRelayProof(identity: PrivateIdentity, header: MlsRelayHeader) = identityProof(identity, relayParts(header))

 fun verifyMlsRelay(identity: PublicIdentity, header: MlsRelayHeader, proof: String) =
  verifyIdentityProof(identity, proof, relayParts(header))

 /**
  * The context bytes serve as the HPKE associated data and are also signed, so a changed header
  * breaks both checks. The version itself is not part of the bytes.
  */
 private fun context(header: FrameHeader): ByteArray {
  if (header.version != 1) throw GeneralSecurityException("Unknown envelope version")
  listOf(header.chatId, header.messageId, header.senderUserId, header.senderDeviceId, header.recipientUserId, header.recipientDeviceId).forEach {
   if (runCatching { UUID.fromString(it).toString() }.getOrNull() != it) throw GeneralSecurityException("Noncanonical identifier")
  }
  if (!Regex("[0-9a-f]{64}").matches(header.senderFingerprint) || !Regex("[0-9a-f]{64}").matches(header.recipientFingerprint)) throw GeneralSecurityException("Invalid fingerprint")
  return fields("CYRADEX signed HPKE v1", header.chatId, header.messageId, header.senderUserId, header.senderDeviceId, header.recipientUserId, header.recipientDeviceId, header.senderFingerprint, header.recipientFingerprint)
 }

 /**
  * Plaintext must be 1 to 4000 bytes. The header fingerprints must match the real identities
  * before sealing. The signature covers the base64 ciphertext string, so verification needs that
  * exact encoding.
  */
 fun encrypt(identity: PrivateIdentity, recipient: PublicIdentity, header: FrameHeader, plaintext: ByteArray): SealedMessage {
  if (plaintext.isEmpty() || plaintext.size > 4000) throw GeneralSecurityException("Message size must be 1..4000 bytes")
  if (fingerprint(publicIdentity(identity)) != header.senderFingerprint || fingerprint(recipient) != header.recipientFingerprint) throw GeneralSecurityException("Identity mismatch")
  val ciphertext = encode(publicHandle(recipient.encryptionKey).getPrimitive(HybridEncrypt::class.java).encrypt(plaintext, context(header)))
  val signature = encode(privateHandle(identity.signingKey).getPrimitive(PublicKeySign::class.java).sign(fields("CYRADEX signature v1", encode(context(header)), ciphertext)))
  return SealedMessage(header, ciphertext, signature)
 }

 /**
  * The decode call only enforces the canonical-form and 8 KiB checks, and its result is discarded.
  * The fingerprint check also validates the sender, so a malformed sender identity throws before
  * the signature is checked.
  */
 fun verify(sender: PublicIdentity, message: SealedMessage) {
  if (fingerprint(sender) != message.header.senderFingerprint) throw GeneralSecurityException("Sender identity changed")
  decode(message.ciphertext, 8 * 1024)
  publicHandle(sender.signingKey).getPrimitive(PublicKeyVerify::class.java).verify(decode(message.signature, 64 * 2), fields("CYRADEX signature v1", encode(context(message.header)), message.ciphertext))
 }

 /**
  * The recipient check and the sender's signature both come before HybridDecrypt, so a ciphertext
  * without a valid signature is never decrypted. The context is rebuilt from the header and must
  * match the one used when encrypting.
  */
 fun decrypt(identity: PrivateIdentity, trustedSender: PublicIdentity, message: SealedMessage): ByteArray {
  if (fingerprint(publicIdentity(identity)) != message.header.recipientFingerprint) throw GeneralSecurityException("Recipient identity mismatch")
  verify(trustedSender, message)
  return privateHandle(identity.encryptionKey).getPrimitive(HybridDecrypt::class.java).decrypt(decode(message.ciphertext, 8 * 1024), context(message.header))
 }
}
