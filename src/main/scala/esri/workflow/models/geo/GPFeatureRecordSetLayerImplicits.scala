package esri.workflow.models.geo

/** Imported by DataSourceUtils; holds nothing. */
object GPFeatureRecordSetLayerImplicits
