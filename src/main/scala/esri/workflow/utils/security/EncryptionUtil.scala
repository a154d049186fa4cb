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
}
