// Stand-in for the platform's UI toolkit model: a control is a plain object that keeps its state in
// reactive properties; the host has no screen, so nothing draws it.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

enum class BeSizingType { Fit, Fill }

enum class BeFontStyle { REGULAR, MONOSPACE }

enum class BeScrollbarPolicy { VERTICAL }

enum class ValidationStates { validationPassed, validationWarning, validationError }

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** What a control's validation found. */
data class BeValidationResult(val state: ValidationStates, val message: String?)

open class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  val visible: IProperty<Boolean> = Property(true)
  var margin: BeMargin? = null
  var minWidth: Int? = null
  var maxWidth: Int? = null
  var fontStyle: BeFontStyle = BeFontStyle.REGULAR
}

/** Rows of cells, each with its sizing. */
open class BeGrid : BeControl() {
  val rows: MutableList<MutableList<Pair<BeControl, BeSizingType>>> = mutableListOf()
}

class BeScrollablePanel(val content: BeControl, val scrollbar: BeScrollbarPolicy) : BeControl()

class BeCollapsiblePanel(val title: String, val content: BeControl, expanded: Boolean) : BeControl() {
  val isExpanded: IProperty<Boolean> = Property(expanded)
}

class BeLabel(val text: IProperty<String>) : BeControl()

/** A text in its attributes. */
data class RichText(val text: String, val attributes: SimpleTextAttributes)

class BeRichText(val text: RichText) : BeControl()

class BeIcon(val icon: IProperty<Icon?>) : BeControl() {
  val tooltip: IProperty<String> = Property("")
}

class BeButton(val text: String, val action: () -> Unit) : BeControl()

/** A link that runs its action, or leads to its URL. */
class BeLink(val text: String, val url: String?, val action: () -> Unit) : BeControl()

class BeCheckbox(val text: String, val checked: IProperty<Boolean>) : BeControl()

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<BeValidationResult> = Property(BeValidationResult(ValidationStates.validationPassed, null))
}

class BeComboBox<T>(val selected: IProperty<T>, val items: List<Pair<T, BeControl>>) : BeControl()
