// Stand-in for the platform's UI toolkit builders: they put together the plain control objects of
// uiautomation; a control bound to a property shows its value, and a validated text box checks
// each value it gets.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import javax.swing.Icon

/** Fills a grid cell by cell: a new row, or one more cell in the last row. */
open class SpanGridBuilder internal constructor(internal val grid: BeGrid) {
  @Suppress("UNUSED_PARAMETER")
  fun newRowChild(width: BeSizingType, height: BeSizingType, content: () -> BeControl) {
    grid.rows += mutableListOf(content() to width)
  }

  fun existingRowChild(width: BeSizingType, content: () -> BeControl) {
    grid.rows.lastOrNull()?.add(content() to width) ?: newRowChild(width, width, content)
  }
}

/** Fills a grid a row at a time, one control a row. */
class VerticalGridBuilder internal constructor(internal val grid: BeGrid) {
  fun row(content: () -> BeControl) {
    grid.rows += mutableListOf(content() to BeSizingType.Fill)
  }
}

fun horizontalGrid(init: SpanGridBuilder.() -> Unit): BeGrid = BeGrid().also { SpanGridBuilder(it).init() }

/** Makes [element] the grid's only cell. */
fun BeGrid.setElement(element: BeControl) {
  rows.clear()
  rows += mutableListOf(element to BeSizingType.Fill)
}

fun verticalGrid(init: VerticalGridBuilder.() -> Unit): BeGrid = BeGrid().also { VerticalGridBuilder(it).init() }

@Suppress("UNUSED_PARAMETER")
fun verticalGrid(id: String, init: SpanGridBuilder.() -> Unit): BeGrid = BeGrid().also { SpanGridBuilder(it).init() }

fun scrollablePanel(scrollbar: BeScrollbarPolicy, content: () -> BeControl): BeScrollablePanel = BeScrollablePanel(content(), scrollbar)

fun icon(lifetime: Lifetime, icon: IPropertyView<Icon?>): BeIcon = BeIcon(Property(icon.value)).also { icon.flowInto(lifetime, it.icon) }

fun richText(text: RichText): BeRichText = BeRichText(text)

fun label(text: String): BeLabel = BeLabel(Property(text))

fun label(text: IPropertyView<String>, lifetime: Lifetime): BeLabel = BeLabel(Property(text.value)).also { text.flowInto(lifetime, it.text) }

@Suppress("UNUSED_PARAMETER")
fun checkbox(text: String, property: IProperty<Boolean>, lifetime: Lifetime): BeCheckbox = BeCheckbox(text, property)

@Suppress("UNUSED_PARAMETER")
fun textBox(value: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(value)

@Suppress("UNUSED_PARAMETER")
@JvmName("textBoxOf")
fun IProperty<String>.textBox(lifetime: Lifetime): BeTextBox = BeTextBox(this)

@Suppress("UNUSED_PARAMETER")
fun <T> combobox(property: IProperty<T>, lifetime: Lifetime, values: List<T>, component: (T) -> BeControl): BeComboBox<T> =
  BeComboBox(property, values.map { it to component(it) })

/** Checks each value of the text box with [validationRule]. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, validationRule: (String) -> ValidationCheckResult): BeTextBox = also { textBox ->
  textBox.text.advise(lifetime) { value ->
    val result = validationRule(value)
    textBox.validationResult.set(BeValidationResult(result.states, result.errorMessage ?: result.warningMessage))
  }
}

fun <T : BeControl> T.withMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): T = also { margin = BeMargin(left, top, right, bottom) }

fun <T : BeControl> withMargin(label: T, margin: BeMargin): T = label.also { it.margin = margin }

fun <T : BeControl> T.withMinSize(minWidth: Int): T = also { it.minWidth = minWidth }

fun <T : BeControl> T.withMaxSize(maxWidth: Int): T = also { it.maxWidth = maxWidth }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = also { fontStyle = style }
