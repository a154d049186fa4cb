package esri.workflow.models.steps.converters

import javax.inject.Singleton

/** Chooses the converter for a step by its action type. */
@Singleton
class StepConverterFactory {
  /** Converters that rewrite a step type's data-source arguments are still to be written: every step stays as it is. */
  def buildConverter(actionType: String): StepConverter = StepConverter.Unchanged
}
