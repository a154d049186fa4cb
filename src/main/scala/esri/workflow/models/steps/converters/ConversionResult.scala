package esri.workflow.models.steps.converters

import esri.workflow.models.rest.diagram.Step

/** Outcome of converting one step to centralized data references. */
case class ConversionResult(success: Boolean, stepModified: Boolean, convertedStep: Step)
