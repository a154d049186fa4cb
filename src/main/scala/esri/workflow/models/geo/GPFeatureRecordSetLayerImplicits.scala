package esri.workflow.models.geo

/** Imported by DataSourceUtils; holds nothing yet. */
object GPFeatureRecordSetLayerImplicits
