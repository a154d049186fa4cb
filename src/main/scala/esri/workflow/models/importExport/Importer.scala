package esri.workflow.models.importExport

import enumeratum._

/**
  * Indicates the disposition of the import of a job template.
  */
sealed trait JobTemplateImportType extends EnumEntry

object JobTemplateImportType extends Enum[JobTemplateImportType] with PlayJsonEnum[JobTemplateImportType]{
  /**
   * Collects the case objects below in declaration order; a new disposition is included only if it
   * is declared inside this object.
   */
  val values = findValues

  /**
    * The job template was inserted into the store.
    */
  case object JobTemplateAdded extends JobTemplateImportType

  /**
    * The job template in the store was updated.
    */
  case object JobTemplateUpdated extends JobTemplateImportType

  /**
    * The job template in the store was left unchanged.
    */
  case object JobTemplateNoChange extends JobTemplateImportType
}
