/*
 * Mixin trait that gives an implementing reference one flag saying whether it has been validated.
 */
package esri.workflow.models.rest.diagram

trait ValidatedDataReference {
  val isValidated:Boolean
}
