package esri.workflow.utils

import esri.workflow.da.featureLayer.RequestContextUnknownSchema

import javax.inject.Singleton
import scala.concurrent.Future

@Singleton
class LicensingUtils {
  /** Whether the organization of the workflow item holds the advanced licence. */
  def hasAdvancedLicense(ctx: RequestContextUnknownSchema): Future[Boolean] = ???
}
