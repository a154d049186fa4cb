/*
 * Defines a closed set of three capability flags that Play JSON reads and writes as their case
 * object names, such as "SupportsDataQuality".
 */
package esri.workflow.models.rest.diagram

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

import scala.collection.immutable

sealed trait FeatureServiceDataReferenceCapabilities extends EnumEntry

object FeatureServiceDataReferenceCapabilities extends Enum[FeatureServiceDataReferenceCapabilities]
  with PlayJsonEnum[FeatureServiceDataReferenceCapabilities] {
  /**
   * findValues collects the case objects below in declaration order at compile time, so a new flag
   * needs no edit here.
   */
  val values: immutable.IndexedSeq[FeatureServiceDataReferenceCapabilities] = findValues

  case object SupportsBranchVersioning extends FeatureServiceDataReferenceCapabilities

  case object SupportsCreateReplica extends FeatureServiceDataReferenceCapabilities

  case object SupportsDataQuality extends FeatureServiceDataReferenceCapabilities
}
