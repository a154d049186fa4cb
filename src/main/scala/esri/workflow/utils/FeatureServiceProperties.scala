package esri.workflow.utils

import esri.workflow.models.rest.{ExtendedPropertyItemType, PortalType}

/**
 * A layer of a feature service, reached through its portal item.
 * @param serviceUrl the service URL; empty: taken from the portal item
 * @param usePrivateUrl whether to call the item's private (server-side) URL
 */
case class FeatureServiceProperties(itemId: String,
                                    itemType: Option[ExtendedPropertyItemType],
                                    layerId: String,
                                    portalType: Option[PortalType],
                                    portalUrl: Option[String],
                                    serviceUrl: String,
                                    usePrivateUrl: Option[Boolean])
