package esri.workflow.da

import esri.workflow.models.da.{DataStoreExtendedPropertyDefinition, DataStoreExtendedPropertyTableDefinition}
import esri.workflow.utils.{DataStoreExtPropertiesWithObjectId, DataStoreExtPropertyTableWithObjectId, JobTemplatesToExtPropsXrefWithObjectId}

//Keeps track of whether or not the property should be recreated as a field.
case class PropertyUpdate(recreateField:Boolean,property:DataStoreExtendedPropertyDefinition)

//Keeps track of whether deleting and adding the recreated fields of a table have succeeded.
case class PropertyRecreateFieldUpdateStatus(tableId:String,properties:Seq[DataStoreExtendedPropertyDefinition],deleteSuccess:Boolean = false,addSuccess:Boolean = false)

/**
 * Input for a tables update, with tables split into add, associate, and associate-and-update
 * lists. updateOnlyProperties defaults to all-empty collections, so callers with no property-only
 * changes can omit it.
 */
case class UpdateExtPropsTablesInput(tablesToAdd:Seq[DataStoreExtendedPropertyTableDefinition],
                                     associateExistingTables:Seq[DataStoreExtendedPropertyTableDefinition],
                                     associateAndUpdateExistingTables:Seq[DataStoreExtendedPropertyTableDefinition],
                                     updateOnlyProperties:UpdateOnlyProperties = UpdateOnlyProperties())

//Holds the parts of an update that contain only property changes.
case class UpdateOnlyProperties(tableIdsAll:Set[String] = Set(),
                                tablesToUpdate:Seq[DataStoreExtendedPropertyTableDefinition] = Seq(),
                                tableIdsToDelete:Set[String] =  Set(),
                                tablesRemoveReference:Seq[JobTemplatesToExtPropsXrefWithObjectId] = Seq(),
                                associatedTables:Seq[JobTemplatesToExtPropsXrefWithObjectId] = Seq(),
                                existingJobTemplateTables:Seq[DataStoreExtPropertyTableWithObjectId] = Seq(),
                                existingJobTemplateProps:Seq[DataStoreExtPropertiesWithObjectId] = Seq())


/**
 * Result of a tables update. The table ids here are Seq, unlike the Set in UpdateOnlyProperties,
 * so duplicates and order are kept. partialSuccess and the field flag are separate values, so one
 * can be set without the other.
 */
case class UpdateExtPropsTablesResult(hasFieldsAddedRemovedOrRecreated:Boolean,tableIdsToDelete:Seq[String],tableIdReferencesRemoved:Seq[String],partialSuccess:Boolean)
