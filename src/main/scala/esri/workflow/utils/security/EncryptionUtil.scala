package esri.workflow.utils.security

import com.google.inject.{ImplementedBy, Singleton}
import esri.workflow.da.featureLayer.CredentialProvider
import javax.inject.Inject

@Singleton
class SignatureFactoryImpl @Inject()(credentialProvider: CredentialProvider) extends SignatureFactory {
  private lazy val sig = new Signature(credentialProvider.getPortalSecretKey)

  override def getSignature: Signature = sig
}

@ImplementedBy(classOf[SignatureFactoryImpl])
trait SignatureFactory {
  def getSignature: Signature
}

/** Hashes: keyed (HMAC-SHA256 with the portal secret key, Base64) and plain (SHA-256, hex). */
@Singleton
class EncryptionUtil @Inject()(signatureFactory: SignatureFactory) {

  def getEncryptedHash(value: String): String = {
    val signature = signatureFactory.getSignature
    // the signature's Mac is shared and not thread-safe
    Option(signature.synchronized(signature.generateSignature(value, false)))
      .getOrElse(throw new IllegalStateException("No secret key to hash with"))
  }

  def verifyHash(value: String, hash: String): Boolean =
    java.security.MessageDigest.isEqual(getEncryptedHash(value).getBytes("UTF-8"), hash.getBytes("UTF-8"))

  def getUnencryptedHash(value: String): String = org.apache.commons.codec.digest.DigestUtils.sha256Hex(value)

  /** AES-GCM under a key derived from the portal secret key; the cipher text is Base64 of IV and sealed bytes. */
  private lazy val settingsKey = new javax.crypto.spec.SecretKeySpec(java.util.Base64.getDecoder.decode(getEncryptedHash("settings")), "AES")

  private def cipher(mode: Int, iv: Array[Byte]) = {
    val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    c.init(mode, settingsKey, new javax.crypto.spec.GCMParameterSpec(128, iv))
    c
  }

  def encrypt(value: String): String = {
    val iv = new Array[Byte](12)
    new java.security.SecureRandom().nextBytes(iv)
    java.util.Base64.getEncoder.encodeToString(iv ++ cipher(javax.crypto.Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes("UTF-8")))
  }

  def decrypt(cipherText: String): String = {
    val bytes = java.util.Base64.getDecoder.decode(cipherText)
    new String(cipher(javax.crypto.Cipher.DECRYPT_MODE, bytes.take(12)).doFinal(bytes.drop(12)), "UTF-8")
  }
}
