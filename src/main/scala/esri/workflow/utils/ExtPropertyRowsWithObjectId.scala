package esri.workflow.utils

import esri.workflow.models.da.{DataStoreExtendedPropertyDefinition, DataStoreExtendedPropertyTableDefinition, JobTemplatesToExtPropsXref}

// Rows of the extended-property tables together with the object id of their feature.

case class DataStoreExtPropertiesWithObjectId(objectId: Long, property: DataStoreExtendedPropertyDefinition)

case class DataStoreExtPropertyTableWithObjectId(objectId: Long, table: DataStoreExtendedPropertyTableDefinition)

case class JobTemplatesToExtPropsXrefWithObjectId(objectId: Long, xref: JobTemplatesToExtPropsXref)
