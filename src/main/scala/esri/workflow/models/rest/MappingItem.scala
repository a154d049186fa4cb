/*
 * Declares an empty marker trait, which GroupMapping extends to share a common supertype.
 */
package esri.workflow.models.rest

trait MappingItem
