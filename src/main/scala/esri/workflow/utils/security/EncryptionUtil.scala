package esri.workflow.utils.security

import com.google.inject.{ImplementedBy, Singleton}
import esri.workflow.da.featureLayer.CredentialProvider
import javax.inject.Inject

import org.apache.commons.codec.digest.DigestUtils

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{Key, MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.spec.{GCMParameterSpec, PBEKeySpec, SecretKeySpec}
import javax.crypto.{Cipher, SecretKeyFactory}

@Singleton
class SignatureFactoryImpl @Inject()(credentialProvider: CredentialProvider) extends SignatureFactory {
  private lazy val sig = new Signature(credentialProvider.getPortalSecretKey)

  override def getSignature: Signature = sig
}

@ImplementedBy(classOf[SignatureFactoryImpl])
trait SignatureFactory {
  def getSignature: Signature
}

/** Hashes, keyed (HMAC-SHA256 with the portal secret key, Base64) and plain (SHA-256, hex), and the encryption of settings. */
@Singleton
class EncryptionUtil @Inject()(signatureFactory: SignatureFactory) {

  def getEncryptedHash(value: String): String = {
    val signature = signatureFactory.getSignature
    // the signature's Mac is shared and not thread-safe
    Option(signature.synchronized(signature.generateSignature(value, false)))
      .getOrElse(throw new IllegalStateException("No secret key to hash with"))
  }

  def verifyHash(value: String, hash: String): Boolean =
    MessageDigest.isEqual(getEncryptedHash(value).getBytes(UTF_8), hash.getBytes(UTF_8))

  def getUnencryptedHash(value: String): String = DigestUtils.sha256Hex(value)

  /** AES-GCM under a key derived from the portal secret key; the cipher text is Base64 of IV and sealed bytes. */
  private lazy val settingsKey = new SecretKeySpec(Base64.getDecoder.decode(getEncryptedHash("settings")), "AES")

  private def cipher(mode: Int, key: Key, iv: Array[Byte]) = {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(mode, key, new GCMParameterSpec(128, iv))
    c
  }

  private def randomBytes(n: Int): Array[Byte] = {
    val bytes = new Array[Byte](n)
    new SecureRandom().nextBytes(bytes)
    bytes
  }

  def encrypt(value: String): String = {
    val iv = randomBytes(12)
    Base64.getEncoder.encodeToString(iv ++ cipher(Cipher.ENCRYPT_MODE, settingsKey, iv).doFinal(value.getBytes(UTF_8)))
  }

  /** `value` sealed under `passphrase` (AES-GCM, key by PBKDF2), for use off this site: Base64 of salt, IV and cipher text. */
  def encrypt(value: String, passphrase: String): String = {
    val (salt, iv) = (randomBytes(16), randomBytes(12))
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(passphrase.toCharArray, salt, 65536, 256))
    Base64.getEncoder.encodeToString(salt ++ iv ++
      cipher(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded, "AES"), iv).doFinal(value.getBytes(UTF_8)))
  }

  def decrypt(cipherText: String): String = {
    val bytes = Base64.getDecoder.decode(cipherText)
    new String(cipher(Cipher.DECRYPT_MODE, settingsKey, bytes.take(12)).doFinal(bytes.drop(12)), UTF_8)
  }
}
