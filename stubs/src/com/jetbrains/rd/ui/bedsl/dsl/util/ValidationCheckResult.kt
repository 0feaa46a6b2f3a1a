// Stand-in for the platform's UI toolkit: what a validation rule finds, an error unless it says otherwise.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

data class ValidationCheckResult(
  val errorMessage: String? = null,
  val warningMessage: String? = null,
  val states: ValidationStates = when {
    errorMessage != null -> ValidationStates.validationError
    warningMessage != null -> ValidationStates.validationWarning
    else -> ValidationStates.validationPassed
  },
)
