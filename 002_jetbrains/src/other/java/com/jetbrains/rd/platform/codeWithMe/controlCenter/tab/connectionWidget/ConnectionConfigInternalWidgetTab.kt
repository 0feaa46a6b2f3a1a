/*
 * Builds a scrollable settings tab that binds its controls to a
 * ConnectionConfigInternalWidgetModel. getControl first obtains the model for the given lifetime,
 * then assembles an enable checkbox with a reset link, a disabled-state label and a connection
 * panel. The connection panel holds ping rows, transport and wire state with drop buttons, and one
 * editable row per connection config property. The enabled flag switches between the disabled
 * label and the connection panel. Each collapsible panel reads its expanded flag from the model's
 * componentState and writes changes back. UI texts come from decryptString, which decodes on first
 * use and caches the result.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigIntProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  companion object {
    /**
     * Left indent shared by every sub-item label and by the ping value label, so the rows line up
     * under their panel headers.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Applied cyclically by character position (index mod 7) in unmaskPart, so parts longer than
     * seven characters reuse the same masks.
     */
    private val PART_MASKS = intArrayOf(37, 52, 48, 27, 36, 76, 30)

    /**
     * Has 256 entries and is indexed by the low 8 bits of an encoded string's first character, so
     * every character maps to a valid entry.
     */
    private val SHIFT_TABLE = intArrayOf(
      119, 179, 221, 182, 46, 184, 153, 57, 84, 165,
      43, 137, 129, 253, 94, 251, 218, 33, 101, 181,
      196, 198, 23, 10, 199, 231, 125, 92, 55, 17,
      167, 233, 188, 156, 234, 122, 238, 248, 152, 107,
      20, 194, 65, 72, 95, 104, 61, 49, 222, 223,
      96, 5, 150, 69, 202, 108, 24, 111, 214, 245,
      138, 110, 240, 215, 26, 191, 18, 120, 206, 159,
      7, 3, 34, 133, 154, 90, 56, 230, 139, 87,
      149, 36, 126, 62, 11, 200, 171, 244, 183, 147,
      226, 193, 243, 12, 157, 175, 189, 106, 219, 85,
      197, 211, 176, 246, 148, 82, 14, 91, 103, 217,
      220, 164, 166, 27, 161, 79, 255, 229, 237, 185,
      30, 207, 132, 0, 216, 15, 50, 47, 75, 66,
      71, 160, 31, 80, 100, 4, 6, 89, 158, 115,
      144, 77, 86, 201, 93, 99, 155, 131, 63, 169,
      40, 8, 187, 73, 70, 39, 170, 45, 232, 16,
      143, 250, 58, 13, 19, 203, 249, 64, 112, 121,
      98, 224, 213, 208, 116, 74, 210, 135, 105, 174,
      41, 54, 227, 204, 142, 60, 241, 113, 178, 22,
      236, 146, 1, 67, 78, 88, 68, 186, 130, 32,
      225, 102, 124, 21, 51, 42, 195, 168, 81, 151,
      180, 117, 134, 145, 136, 192, 97, 212, 29, 109,
      44, 190, 172, 141, 48, 28, 2, 205, 52, 83,
      247, 209, 38, 114, 128, 59, 177, 228, 9, 239,
      242, 127, 252, 235, 35, 53, 25, 140, 37, 163,
      76, 123, 162, 173, 254, 118)

    /**
     * Filled once by the companion init and read only by decryptString; holds 44 slots.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache, parallel to encodedStrings, so each entry is decoded at most once.
     */
    private val decodedStrings: Array<String?>

    /**
     * Two chunks are unpacked in sequence: the count returned by the first call is the start slot
     * for the second, so together they fill consecutive slots.
     */
    init {
      val strings = arrayOfNulls<String>(44)
      var count = 0
      count = unpackStrings("", 17, 93, strings, count)
      unpackStrings("", 73, 108, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(44)
    }

    // Splits a chunk where every part is preceded by its length char and unmasks each part.
    private fun unpackStrings(chunk: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      // Index starts at -1 so the first increment lands on 0, where the first part has no length
      // character; each later pass steps over the length character that precedes its part.
      while (true) {
        index++
        target[count++] = unmaskPart(chunk.substring(index, index + length), key)
        index += length
        if (index >= chunk.length) return count
        length = chunk[index].code
      }
    }

    /**
     * Each character is XORed with the chunk key combined with a position mask; the result is
     * interned so equal strings share one instance.
     */
    private fun unmaskPart(part: String, key: Int): String {
      val chars = part.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor PART_MASKS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    // Decodes a stored string on first use and caches the result.
    private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
      // The call's two index values cancel against the seed and the constant to give a slot
      // number; it must fall below 44, since the arrays hold 44 slots.
      val index = (indexKey xor seed xor 0x5c2b) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded character selects a table offset that is subtracted from both running
        // keys.
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixedKey = charKey xor seed
        // The low byte of the mixed key drives even positions and the second byte drives odd
        // positions; adding 256 keeps each key in 0..255 after the subtraction.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the decoded
            // character, so each character depends on all earlier ones at the same parity; for key
            // 9 the rotation gives 1 or 32, which is 33.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and stored, so later calls with the same slot return the cached string without
        // decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * Set only while the lifetime passed to getControl is alive; model reads it and throws when it
   * is null.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Called by getControl once per lifetime; the returned model is started and kept until that
   * lifetime ends.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Invoked by the transport row's button; the subclass decides what dropping means.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Invoked by the wire row's button.
   */
  abstract fun dropWire(project: Project)

  /**
   * Throws via error when read outside a live getControl lifetime, so every builder below must run
   * after the model is stored.
   */
  protected val model: ConnectionConfigInternalWidgetModel get() = _model ?: error(decryptString(-511680262, -511678326, 86401345404121L.toInt()))

  /**
   * Availability is decided by the application service alone; the project argument is not
   * consulted.
   */
  override fun isAvailable(project: Project): Boolean = service<ConnectionConfigurationWidgetService>().isAvailable()

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The model is subscribed and started before it is stored, and the termination action clears
    // it, so the tab never keeps a model past its lifetime.
    lifetime.bracketIfAlive({
                              val newModel = getModel(lifetime, project)
                              newModel.subscribeOnProxyState(lifetime)
                              newModel.startWireStatsUpdater(lifetime)
                              _model = newModel
                            }, {
                              _model = null
                            })

    // The panels are built here, after the model is stored, because each builder reads model.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      val togglePanel = verticalGrid { enableTogglePanel(lifetime) }
      val disabledTextPanel = verticalGrid { disabledTextPanel() }
      val connectionPanel = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(this, lifetime, project)
      }

      // A null flag counts as disabled, so exactly one of the two panels is visible for any value,
      // including null.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled != true)
        connectionPanel.setVisibility(enabled == true)
      }

      // Order of the rows fixes the layout: toggle on top, then either the disabled label or the
      // connection panel.
      verticalGrid {
        row { togglePanel }
        row { disabledTextPanel }
        row { connectionPanel }
      }
        .withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Hook for subclasses; extra panels are appended after the config panel inside the same grid, so
   * they share its enabled/disabled visibility.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {

  }

  /**
   * One row holding the enable checkbox bound two-way to model.enabledProperty, followed by the
   * reset link.
   */
  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(342839151, 342849870, 140591802291038L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
          checkbox(PlatformSplitBundle.message(decryptString(-2145874989, 2145851755, 135989403637729L.toInt())),
                   model.enabledProperty, lifetime)
        }
        existingRowChild(BeSizingType.Fit) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * True only when the service reports enabled and some componentState property, not named in
   * expandStatePropertyNames, differs from its default.
   */
  private fun requireReset(): Boolean {
    val widgetService = service<ConnectionConfigurationWidgetService>()
    return widgetService.isEnabled() && !model.componentState.isEqualToDefault { property ->
      expandStatePropertyNames.none { it == property.name }
    }
  }

  /**
   * With the default filter every stored property is checked; an empty filtered list yields true.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    return this.__getProperties()
      .filter { filter(it) }
      .all { it.isEqualToDefault() }
  }

  /**
   * Properties whose names appear here are skipped by requireReset, so changing them alone never
   * shows the reset link.
   */
  private val expandStatePropertyNames = arrayOf(
    decryptString(-1784687584, 1784694280, 132562380883979L.toInt()),
    decryptString(-1784687583, -1784677864, 132562380883979L.toInt()),
    decryptString(-1784687582, -1784694251, 132562380883979L.toInt()),
    decryptString(-1784687581, -1784681881, 132562380883979L.toInt()))

  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decryptString(1103128449, 1103107318, 124589514439607L.toInt())))
        .withMargin(DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * The link resets the model configuration; its visibility is recomputed from requireReset
   * whenever a watched value changes.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val link = link(PlatformSplitBundle.message(decryptString(-1338946659, -1338958741, 113329963079591L.toInt())), lifetime) {
      model.resetConfiguration()
    }

    // Here the enabled flag must also be true, while the other subscriptions below rely on
    // requireReset alone.
    model.enabledProperty.advise(lifetime) { enable ->
      link.setVisibility(enable == true && requireReset())
    }

    // Both ping delays and every config property are watched, since any of them can move the state
    // away from its defaults.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { link.setVisibility(requireReset()) }

    model.delayPingUiProperty.subscribeOnChange(lifetime) { link.setVisibility(requireReset()) }

    model.connectionConfigProperties.forEach { property ->
      property.subscribeOnChange(lifetime) { link.setVisibility(requireReset()) }
    }

    // Initial visibility, set before any change has arrived.
    link.setVisibility(requireReset())

    return link
  }

  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      // Direct ping row first, then UI ping row; the collapsed state starts from
      // componentState.pingPanelExpanded.
      val collapsiblePanel = verticalGrid(decryptString(543124421, 543118540, 126199567169486L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(543124420, 543123247, 126199567169486L.toInt())),
        model.componentState.pingPanelExpanded
      )
      // Writes the user's expand or collapse back into componentState so it is restored the next
      // time the tab is built.
      collapsiblePanel.isExpanded.advise(lifetime) { isExpanded ->
        model.componentState.pingPanelExpanded = isExpanded
      }
      collapsiblePanel
    }
  }

  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    // The kind picks both the displayed ping value and the editable delay property, keeping each
    // row's value and delay paired.
    val ping = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val property = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }
    // A stored value that is not a whole number is cleared so the text box starts empty; for
    // example "abc" becomes "".
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }

    // Each row begins with newRowChild and the following existingRowChild calls add cells in call
    // order: name, ping, label, delay box, unit.
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      label(ping, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(50)
        .withMargin(SUB_ITEM_MARGIN_LEFT)
    }
    existingRowChild(BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decryptString(-68987944, -68981516, 96842853584849L.toInt()))).withMargin(25)
    }
    existingRowChild(BeSizingType.Fit) {
      // The box accepts any text, and the rule only flags it; "5000000000" parses as a Long above
      // but fails the Int-based rule.
      textBox(property.value, lifetime).withValidationRule(lifetime) { valueString: String ->
        intValueTextBoxValidationRule(valueString)
      }.withMargin(5)
    }
    existingRowChild(BeSizingType.Fit) {
      durationUnitComboBox(lifetime, property)
    }
  }

  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      // Holds the transport and wire rows; its expanded flag round-trips through
      // componentState.connectionStatePanelExpanded.
      val collapsiblePanel = verticalGrid(decryptString(-1413887489, -1413902999, 18398225995255L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-1413887496, -1413892044, 18398225995255L.toInt())),
        model.componentState.connectionStatePanelExpanded
      )
      collapsiblePanel.isExpanded.advise(lifetime) { isExpanded ->
        model.componentState.connectionStatePanelExpanded = isExpanded
      }
      collapsiblePanel
    }
  }

  /**
   * Shows the live transport state in monospace with a button that calls the subclass's
   * dropTransport.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decryptString(-730220119, 730234057, 119163137418663L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fill) {
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      // The project is captured here so the handler acts on the same project the tab was built
      // for.
      button(PlatformSplitBundle.message(decryptString(-434814281, -434800091, 49546307903162L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(20)
    }
  }

  /**
   * Same layout as the transport row, but bound to the wire state and dropWire.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decryptString(967090414, 967095342, 105635687759074L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(PlatformSplitBundle.message(decryptString(-1138039826, -1138053092, 88651281907693L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(20)
    }
  }

  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      // Builds one row per config property; its expanded flag round-trips through
      // componentState.connectionConfigPanelExpanded.
      val collapsiblePanel = verticalGrid(decryptString(-1029524431, 1029517902, 35350846302259L.toInt())) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-1029524430, -1029516697, 35350846302259L.toInt())),
        model.componentState.connectionConfigPanelExpanded
      )
      collapsiblePanel.isExpanded.advise(lifetime) { isExpanded ->
        model.componentState.connectionConfigPanelExpanded = isExpanded
      }
      collapsiblePanel
    }
  }

  /**
   * Delegates to the SpanGridBuilder overload below, which differs from the VerticalGridBuilder
   * function of the same name by receiver.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    model.connectionConfigProperties.forEach { property ->
      addConnectionConfigProperty(lifetime, property)
    }
  }

  /**
   * Adds a name label, a value box with the integer rule and a unit control, in that order, to one
   * new row.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(property.name).withSubItemMargin()
    }

    // Same clearing as in createPingRow: a value that does not parse as a Long is replaced with an
    // empty string.
    if (property.value.value.toLongOrNull() == null) property.value.set("")

    existingRowChild(BeSizingType.Fit) {
      textBox(property.value, lifetime).withValidationRule(lifetime) { valueString: String ->
        intValueTextBoxValidationRule(valueString)
      }.withMargin(10)
    }
    // The unit control depends on the property's subtype: duration properties get an editable unit
    // combobox, int properties a fixed suffix label, and any other subtype throws while the tab is
    // being built.
    val unit = when (property) {
      is ConnectionConfigDurationProperty -> {
        durationUnitComboBox(lifetime, property)
      }
      is ConnectionConfigIntProperty -> {
        label(Property(property.suffix), lifetime)
      }
      else -> error(decryptString(451161248, -451160916, 42177030025369L.toInt()))
    }

    existingRowChild(BeSizingType.Fit) {
      unit.withMargin(5)
    }
  }

  /**
   * Text that does not parse as an Int and negative numbers fail with a message; zero and positive
   * values pass, so "-1" fails and "0" passes.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val value = valueString.toIntOrNull()
                ?: return ValidationCheckResult(
                  decryptString(1793830677, -1793829888, 46954376327981L.toInt()))
    if (value < 0) {
      return ValidationCheckResult(
        decryptString(1793830674, -1793844910, 46954376327981L.toInt()))
    }
    // A passed result carries no message, only the passed state.
    return ValidationCheckResult(null, null, ValidationStates.validationPassed)
  }

  /**
   * Bound two-way to the property's unit, offers the model's durationUnitValues, shows each option
   * through shorten, and is capped at width 150.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl = combobox(
    property.unit,
    lifetime,
    ConnectionConfigInternalWidgetModel.durationUnitValues,
  ) { unit ->
    label(shorten(unit))
  }.withMargin(5).withMaxSize(150)

  /**
   * Exposed to subclasses so rows they add in addAdditionalPanels can use the same indent.
   */
  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(SUB_ITEM_MARGIN_LEFT)

  @NlsSafe
  private fun shorten(unit: DurationUnit): String {
    // Milliseconds get a dedicated text; every other unit shows its enum name, such as SECONDS.
    return when (unit) {
      DurationUnit.MILLISECONDS -> decryptString(-918325726, 918338813, 112510044940831L.toInt())
      else -> unit.name
    }
  }
}
