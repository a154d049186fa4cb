package esri.workflow.da.featureLayer

/**
 * Options of a feature-layer query.
 */
case class QueryOptions(outFields: Seq[String], resultRecordCount: Option[Int] = None) {

  /** The query parameters: `outFields` (comma-separated, `*` when empty) and `resultRecordCount` when set. */
  def asParamMap: Map[String, String] =
    Map("outFields" -> (if (outFields.isEmpty) "*" else outFields.mkString(","))) ++
      resultRecordCount.map(n => "resultRecordCount" -> n.toString)
}
