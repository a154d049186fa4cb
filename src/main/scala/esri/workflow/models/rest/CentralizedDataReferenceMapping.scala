/*
 * Converts JSON to and from a mapping that has two concrete shapes. Reading picks the shape by
 * whether `targetStandaloneGPUrl` is present as a string. Writing matches on the runtime subtype
 * and hands off to that subtype's own implicit format. Neither direction adds a type marker, so
 * the URL field alone tells the two shapes apart.
 */
package esri
package workflow.models
package rest

import play.api.libs.json._

abstract class CentralizedDataReferenceMapping extends MappingItem {
  val centralizedDataReferenceAlias: Option[String]
  val centralizedDataReferenceId: String
}

object CentralizedDataReferenceMapping {
  implicit val r: Reads[CentralizedDataReferenceMapping] = new Reads[CentralizedDataReferenceMapping] {
    override def reads(json: JsValue): JsResult[CentralizedDataReferenceMapping] = {
      // a target standalone GP url marks the standalone GP variant, anything else is read as a portal item mapping
      json.\("targetStandaloneGPUrl").asOpt[String] match {
        case Some(_) => Json.fromJson[CentralizedDataReferenceStandaloneGPMapping](json)
        // A field that is absent, null or not a string also lands here, so such input is checked
        // against the portal item shape.
        case _ => Json.fromJson[CentralizedDataReferencePortalItemMapping](json)
      }
    }; // reads
  }

  implicit val w: Writes[CentralizedDataReferenceMapping] = new Writes[CentralizedDataReferenceMapping] {
    override def writes(mapping: CentralizedDataReferenceMapping): JsValue = {
      mapping match {
        case m: CentralizedDataReferenceStandaloneGPMapping => Json.toJson(m)
        case m: CentralizedDataReferencePortalItemMapping => Json.toJson(m)
      }
    }
  }

  /**
   * Bundles the reader and writer so that code needing a `Format` gets both.
   */
  implicit val format: Format[CentralizedDataReferenceMapping] = Format(r,w)
}
