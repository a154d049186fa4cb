/*
 * Pairs an automation row with its enabled flag. JSON reads and writes every field, `enabled`
 * included, and `asDataStoreAutomation` gives back the plain row.
 */
package esri.workflow.models.da

import esri.workflow.models.rest.AutomationType
import play.api.libs.json.{Format, Json}

/**
 * An automation row with whether it is enabled (for scheduled ones, the state of the portal task).
 */
case class DataStoreAutomationDetails(automationId: String,
                                      automationName: String,
                                      automationType: AutomationType,
                                      jobTemplateId: String,
                                      associatedId: Option[String],
                                      createdBy: Option[String],
                                      details: Option[String],
                                      enabled: Boolean) {

  /**
   * Copies every field except `enabled`, in the same order, so the result fits
   * `DataStoreAutomation`'s formats, which have no enabled flag.
   */
  def asDataStoreAutomation: DataStoreAutomation =
    DataStoreAutomation(automationId, automationName, automationType, jobTemplateId, associatedId, createdBy, details)
}

object DataStoreAutomationDetails {
  implicit val format: Format[DataStoreAutomationDetails] = Json.format[DataStoreAutomationDetails]
}
