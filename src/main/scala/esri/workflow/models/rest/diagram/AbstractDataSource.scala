/*
 * Converts data source references to and from JSON, choosing between a decentralized source and a
 * feature service reference. Reading checks the fields of the incoming object, while writing
 * matches on the runtime type so each source is written with its own format.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json._

trait AbstractDataSource {
    def getName: String
}

object AbstractDataSource {
    // A source with a "url" field is decentralized; anything else is read as a feature service reference
    implicit val r: Reads[AbstractDataSource] = new Reads[AbstractDataSource] {
        def reads(json: JsValue): JsResult[AbstractDataSource] = {
            val url = json \ "url"
            // Only the key's presence is tested, so a url key whose value is null still selects
            // the decentralized format.
            if (url.isDefined) {
                Json.fromJson[DataSourceDecentralized](json)(DataSourceDecentralized.formats)
            } else {
                Json.fromJson[FeatureServiceDataReference](json)(FeatureServiceDataReference.formats)
            }
        }    
    }

    implicit val w: Writes[AbstractDataSource] = new Writes[AbstractDataSource] {
        def writes(source: AbstractDataSource): JsValue =
            // Each case passes its format explicitly so the subtype's own fields are written.
            source match {
                case decentralized: DataSourceDecentralized =>
                    Json.toJson(decentralized)(DataSourceDecentralized.formats)
                case featureService: FeatureServiceDataReference =>
                    Json.toJson(featureService)(FeatureServiceDataReference.formats)
            }
    }
}
