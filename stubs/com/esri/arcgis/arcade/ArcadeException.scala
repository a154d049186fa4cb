// Stand-in for the Arcade engine's exception (com.esri.arcgis.arcade), not served by the Maven repository.
package com.esri.arcgis.arcade

/** Raised when an Arcade expression cannot be evaluated or yields nothing. */
class ArcadeException(message: String) extends Exception(message)
