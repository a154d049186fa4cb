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
