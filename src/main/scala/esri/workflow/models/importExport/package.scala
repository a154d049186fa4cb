/*
 * Holds package-private helpers for the import/export code: an implicit wrapper that adds logging
 * stages to Pekko stream sources, the schema version property name, and fixed JSON file names.
 */
package esri.workflow.models

import play.api.Logger

import org.apache.pekko.stream.scaladsl._

package object importExport {

  /**
    * Logs every element passing through the source, if the log level is enabled.
    */
  private[importExport] implicit class ElementLogger[T](val s: Source[T, _]) {

    /**
     * The log level is checked once, when the stream is built; if debug is off, the source comes
     * back unchanged with no map stage, so enabling debug later does not affect streams already
     * built.
     */
    def debug(f: T =>String)(implicit logger: Logger): Source[T, _] = if(logger.isDebugEnabled) {
      s.map{ e =>
        logger.debug(f(e))
        e
      }
    } else s

    def trace(f: T =>String)(implicit logger: Logger): Source[T, _] = if(logger.isTraceEnabled) {
      s.map{ e =>
        logger.trace(f(e))
        e
      }
    } else s
  }

  private[importExport] val schemaVersionProperty = "schemaVersion"

  private[importExport] object Filenames {
    val info = "info.json"
    val diagram = "diagrams.json"
    val roles = "roles.json"
    val roleGroups = "roleGroups.json"
    val lookups = "lookups.json"
    val settings = "settings.json"
    val searches = "searches.json"
    val shareRelationships = "shareRelationships.json"
    val templates = "templates.json"
    val jobTemplates = "jobTemplates.json"
    val jobTemplateAutomatedCreation = "jobTemplateAutomatedCreation.json"

    import esri.workflow.WorkflowConstants.Tables
    /**
     * These three names are built from table names in Tables, so renaming a table also renames its
     * file.
     */
    val jobExtPropertyDefinitions = s"${Tables.jobExtPropertyDefinitions}.json"
    val jobExtPropertyTableDefinitions = s"${Tables.jobExtPropertyTableDefinitions}.json"
    val jobTemplatesToExtPropertyTableDefXref = s"${Tables.jobTemplatesToExtPropertyTableDefXref}.json"

    val mapping = "mapping.json"
  }
}
