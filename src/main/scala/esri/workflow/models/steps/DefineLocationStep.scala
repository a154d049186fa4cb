/*
 * Defines the argument payload for a location-definition step and the Play JSON formats that read
 * and write it. The step arguments can point to an existing web map table through a nested
 * definition, which has its own format. Their shared geometry, prompt, method, Arcade and zoom
 * fields are exposed through a sealed trait.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram.ProItemType
import play.api.libs.json.{Format, Json}

case class WebMapDefinitionDecentralized(
                            itemId: String,
                            portalType: PortalType,
                            portalUrl: Option[String],
                            tableAlias: String,
                            tableName: Option[String]
                          )

object WebMapDefinitionDecentralized {
  /**
   * The macro maps each field to a same-named JSON key, and each Option field reads a missing key
   * as None.
   */
  implicit val format: Format[WebMapDefinitionDecentralized] = Json.format[WebMapDefinitionDecentralized]
}

case class DefineLocationStepArgsDecentralized(
                               name: String,
                               url: Option[String] = None,
                               itemType: ProItemType,
                               geometryType: GeometryType,
                               userPrompt: Option[String],
                               methodType: MethodType,
                               isArcade: Option[Boolean],
                               arcadeInput: Option[String],
                               zoomToSearchText: Option[String],
                               existingData: Option[WebMapDefinitionDecentralized]
                             ) extends AbstractDefineLocationStepArgs

object DefineLocationStepArgsDecentralized {
  /**
   * Needs the implicit web map definition format and formats for the four other field types in
   * scope to compile.
   */
  implicit val format: Format[DefineLocationStepArgsDecentralized] = Json.format[DefineLocationStepArgsDecentralized]
}

/**
 * Sealed, so every implementation must be declared in this file.
 */
sealed trait AbstractDefineLocationStepArgs {
  val geometryType: GeometryType
  val userPrompt: Option[String]
  val methodType: MethodType
  val isArcade: Option[Boolean]
  val arcadeInput: Option[String]
  val zoomToSearchText: Option[String]
}
