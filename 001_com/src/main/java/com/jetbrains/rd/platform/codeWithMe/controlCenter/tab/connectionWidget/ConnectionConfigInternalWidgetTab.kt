/*
 * Builds the internal connection-settings tab as a scrollable panel of three stacked parts: an
 * enable checkbox with a reset link, a message shown while disabled, and collapsible ping,
 * connection-state and configuration sections shown while enabled. getControl obtains the model
 * from the subclass, keeps it in a field for exactly the span of the given lifetime, and every
 * panel builder reads it through the model getter. Subclasses supply the model and the two drop
 * actions and may append panels. Text shown in the UI and grid identifiers come from decodeString,
 * which unmasks entries of a table filled once in the companion initializer and caches each
 * result.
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
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

import kotlin.time.DurationUnit

import org.jetbrains.annotations.ApiStatus

/**
 * Base tab whose panels bind to reactive properties of the model and to the project-level drop
 * actions; subclasses implement getModel, dropTransport and dropWire and may override
 * addAdditionalPanels.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * Holds the layout margins and the two string tables shared by every instance of the tab.
   */
  companion object {
    /**
     * Left indent used by withSubItemMargin and by the ping value label, so nested labels line up
     * under their section.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20
    /**
     * Left indent of the label shown while the feature is disabled, kept apart from
     * SUB_ITEM_MARGIN_LEFT.
     */
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Masked entries filled by the initializer; slot positions are the indexes decodeString
     * computes.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache of unmasked entries, same size as encodedStrings; a null slot means that entry has not
     * been decoded yet.
     */
    private val decodedStrings: Array<String?>

    /**
     * The second unpack call starts at the slot count returned by the first, so both batches fill
     * one array of 44 slots without overlap.
     */
    init {
      val strings = arrayOfNulls<String>(44)
      val count = unpackStrings("", 17, 46, strings, 0)
      unpackStrings("", 'I'.code, 63, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(44)
    }

    // Splits packed into masked chunks (each after the first is prefixed by its length) and unmasks them into target.
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      // Each pass takes one chunk of the given length, unmasks it, stores it, then reads the next
      // chunk's length from the single character that follows.
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // The per-character key repeats every seven characters, so index 9 uses the same key as
          // index 2.
          val key = when (index % 7) {
            0 -> 84
            1 -> 108
            2 -> 51
            3 -> 44
            4 -> 95
            5 -> 46
            else -> 24
          }
          // Each character is XORed with the chunk mask combined with the cycling key; applying
          // the same XOR again would restore the input.
          chars[index] = (chars[index].code xor (mask xor key)).toChar()
          index++
        } while (index < chars.size)
        // Interning makes equal strings from different chunks share one instance.
        target[count++] = String(chars).intern()
        position += length
        // Reaching or passing the end of the packed text ends unpacking, and the next free slot
        // index is returned for a following call.
        if (position >= packed.length) {
          return count
        }
        // The length character is consumed separately: with a first length of 17, chunk one covers
        // positions 0 to 16, position 17 holds the next length, and chunk two starts at 18.
        length = packed[position].code
        position++
      }
    }

    // Decodes the stored string selected by id and key, caching the result.
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot index comes from id XOR key XOR a fixed mask, truncated to 16 bits; callers must
      // pass combinations that land inside the 44-slot tables.
      val index = (id xor key xor 0xffffe2c4.toInt()) and 0xffff
      // Decoding happens only on the first request for a slot; later calls return the cached
      // string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the still-masked first character selects an offset from a 256-entry
        // lookup, so each entry carries its own offset.
        val offset = when (chars[0].code and 0xff) {
          0 -> 169
          1 -> 108
          2 -> 8
          3 -> 172
          4 -> 202
          5 -> 216
          6 -> 219
          7 -> 36
          8 -> 24
          9 -> 221
          10 -> 44
          11 -> 75
          12 -> 3
          13 -> 200
          14 -> 198
          15 -> 181
          16 -> 39
          17 -> 212
          18 -> 155
          19 -> 166
          20 -> 6
          21 -> 106
          22 -> 119
          23 -> 104
          24 -> 190
          25 -> 111
          26 -> 237
          27 -> 220
          28 -> 85
          29 -> 76
          30 -> 97
          31 -> 94
          32 -> 109
          33 -> 7
          34 -> 203
          35 -> 179
          36 -> 218
          37 -> 214
          38 -> 183
          39 -> 142
          40 -> 251
          41 -> 153
          42 -> 4
          43 -> 122
          44 -> 118
          45 -> 236
          46 -> 99
          47 -> 14
          48 -> 25
          49 -> 41
          50 -> 65
          51 -> 174
          52 -> 66
          53 -> 130
          54 -> 170
          55 -> 191
          56 -> 239
          57 -> 187
          58 -> 182
          59 -> 167
          60 -> 88
          61 -> 230
          62 -> 100
          63 -> 147
          64 -> 253
          65 -> 31
          66 -> 151
          67 -> 242
          68 -> 87
          69 -> 45
          70 -> 29
          71 -> 144
          72 -> 135
          73 -> 176
          74 -> 244
          75 -> 52
          76 -> 34
          77 -> 74
          78 -> 103
          79 -> 229
          80 -> 64
          81 -> 157
          82 -> 208
          83 -> 79
          84 -> 231
          85 -> 158
          86 -> 67
          87 -> 92
          88 -> 43
          89 -> 126
          90 -> 40
          91 -> 81
          92 -> 184
          93 -> 171
          94 -> 206
          95 -> 20
          96 -> 110
          97 -> 211
          98 -> 254
          99 -> 215
          100 -> 194
          101 -> 113
          102 -> 148
          103 -> 120
          104 -> 165
          105 -> 247
          106 -> 196
          107 -> 131
          108 -> 217
          109 -> 13
          110 -> 58
          111 -> 175
          112 -> 177
          113 -> 152
          114 -> 62
          115 -> 18
          116 -> 246
          117 -> 154
          118 -> 54
          119 -> 1
          120 -> 86
          121 -> 96
          122 -> 132
          123 -> 133
          124 -> 91
          125 -> 84
          126 -> 210
          127 -> 146
          128 -> 51
          129 -> 233
          130 -> 189
          131 -> 27
          132 -> 21
          133 -> 162
          134 -> 69
          135 -> 188
          136 -> 143
          137 -> 139
          138 -> 245
          139 -> 164
          140 -> 209
          141 -> 140
          142 -> 213
          143 -> 141
          144 -> 83
          145 -> 48
          146 -> 53
          147 -> 35
          148 -> 82
          149 -> 19
          150 -> 49
          151 -> 26
          152 -> 72
          153 -> 186
          154 -> 149
          155 -> 240
          156 -> 195
          157 -> 238
          158 -> 225
          159 -> 125
          160 -> 47
          161 -> 11
          162 -> 93
          163 -> 9
          164 -> 123
          165 -> 117
          166 -> 121
          167 -> 241
          168 -> 138
          169 -> 98
          170 -> 249
          171 -> 59
          172 -> 115
          173 -> 224
          174 -> 95
          175 -> 38
          176 -> 114
          177 -> 22
          178 -> 207
          179 -> 33
          180 -> 77
          181 -> 102
          182 -> 243
          183 -> 226
          184 -> 228
          185 -> 128
          186 -> 163
          187 -> 160
          188 -> 150
          189 -> 252
          190 -> 116
          191 -> 71
          192 -> 178
          193 -> 30
          194 -> 185
          195 -> 28
          196 -> 61
          197 -> 42
          198 -> 159
          199 -> 16
          200 -> 156
          201 -> 78
          202 -> 234
          203 -> 192
          204 -> 199
          205 -> 70
          206 -> 23
          207 -> 205
          208 -> 201
          209 -> 56
          210 -> 204
          211 -> 89
          212 -> 180
          213 -> 68
          214 -> 10
          215 -> 112
          216 -> 134
          217 -> 90
          218 -> 145
          219 -> 0
          220 -> 124
          221 -> 193
          222 -> 46
          223 -> 101
          224 -> 105
          225 -> 223
          226 -> 235
          227 -> 173
          228 -> 248
          229 -> 168
          230 -> 2
          231 -> 60
          232 -> 127
          233 -> 227
          234 -> 50
          235 -> 250
          236 -> 136
          237 -> 55
          238 -> 197
          239 -> 255
          240 -> 63
          241 -> 107
          242 -> 161
          243 -> 17
          244 -> 32
          245 -> 37
          246 -> 80
          247 -> 12
          248 -> 73
          249 -> 232
          250 -> 129
          251 -> 137
          252 -> 15
          253 -> 5
          254 -> 57
          else -> 222
        }
        // Two rolling keys come from seed XOR key: the low byte and the second byte, each minus
        // the offset and wrapped into 0..255; a byte of 10 with offset 200 gives 10 - 200 + 256 =
        // 66.
        val mixed = seed xor key
        var low = (mixed and 0xff) - offset
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - offset
        if (high < 0) {
          high += 256
        }
        // Even positions use the low key and odd positions the high key; after each character its
        // key is rotated right by three bits within a byte and XORed with the decoded character,
        // so every character depends on the earlier ones of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded text is interned and cached in the slot chosen above.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * Set by getControl when its lifetime starts and reset to null when that lifetime ends; all
   * reads go through model.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Property names excluded from the default comparison in requireReset, so changes to these
   * properties alone never make the reset link appear.
   */
  private val expandStatePropertyNames: Array<String> = arrayOf(
    decodeString(-326888580 - 5409, 326888580 + 12469, 91423000763551L.toInt()),
    decodeString(-326888580 - 5410, -326888580 - 35081, 91423000763551L.toInt()),
    decodeString(-326888580 - 5411, 326888580 + 18778, 91423000763551L.toInt()),
    decodeString(-326888580 - 5412, 326888580 + 28614, 91423000763551L.toInt()),
  )

  /**
   * Availability is decided by the application-level widget service alone; the project argument is
   * not consulted.
   */
  override fun isAvailable(project: Project): Boolean = service<ConnectionConfigurationWidgetService>().isAvailable()

  /**
   * Called once per getControl with that call's lifetime; the returned model is then asked to
   * subscribe to proxy state and start its wire statistics updater under the same lifetime.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Drop transport connection for given `project`.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Drop wire connection for given `project`.
   */
  abstract fun dropWire(project: Project)

  /**
   * Fails with an error when read before getControl has stored a model or after its lifetime has
   * ended.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decodeString(-862571670 - 22544, 862571670 + 38388, 58502612138390L.toInt()))

  /**
   * The model must be stored before the panels are built below, because every panel builder reads
   * model while building.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    lifetime.bracketIfAlive({
      _model = getModel(lifetime, project).also {
        it.subscribeOnProxyState(lifetime)
        it.startWireStatsUpdater(lifetime)
      }
    },
    {
      _model = null
    }
    )
    // Only vertical scrolling is enabled, so wide rows are laid out at their full width.
    return scrollablePanel(scrollbar = BeScrollbarPolicy.VERTICAL) {
      // The three parts are built as separate grids so their visibility can be switched
      // independently.
      val enableTogglePart = verticalGrid { enableTogglePanel(lifetime) }
      val disabledTextPart = verticalGrid { disabledTextPanel() }
      val enabledSubPart = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(lifetime, project)
      }

      // Each change of the enabled flag shows exactly one of the disabled message and the enabled
      // sections; the toggle row itself is never hidden.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPart.setVisibility(!enabled)
        enabledSubPart.setVisibility(enabled)
      }

      // Rows are stacked in the order toggle, disabled message, enabled sections, with outer
      // margins of 15 on top and 20 on the other sides.
      verticalGrid {
        row { enableTogglePart }
        row { disabledTextPart }
        row { enabledSubPart }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Can be used to add additional panels to the widget's info view.
   */
  open fun VerticalGridBuilder.addAdditionalPanels(lifetime: Lifetime, project: Project) {
  }

  /**
   * Places the enable checkbox and the reset link in a single row of a named grid.
   */
  private fun VerticalGridBuilder.enableTogglePanel(
    lifetime: Lifetime,
  ) {
    row {
      verticalGrid(decodeString(1888849770 + 20516, -1888849770 - 23313, 114918551076176L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
          // The checkbox is two-way bound to model.enabledProperty, so clicking it changes that
          // property, which in turn drives the visibility switch in getControl.
          checkbox(
            text = PlatformSplitBundle.message(decodeString(1383050640 - 15383, -1383050640 + 13557, 84729731781540L.toInt())),
            property = model.enabledProperty,
            lifetime = lifetime,
          )
        }
        // existingRowChild appends to the row opened by newRowChild, putting the reset link beside
        // the checkbox.
        existingRowChild(BeSizingType.Fit) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns `true` if the service is enabled and at least one configuration
   * property has a non-default value.
   */
  private fun requireReset(): Boolean = service<ConnectionConfigurationWidgetService>().isEnabled
                                        && !model.componentState.isEqualToDefault { it.name !in expandStatePropertyNames }

  /**
   * Compares only the properties accepted by predicate against their defaults; if the filter
   * leaves none, all() on the empty list returns true, so the state counts as default.
   */
  private fun BaseState.isEqualToDefault(predicate: (StoredProperty<Any?>) -> Boolean = { true}): Boolean {
    return __getProperties().filter { predicate(it) }.all { it.isEqualToDefault() }
  }

  /**
   * Single message row, visible only while the enabled flag is false.
   */
  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decodeString(337243110 + 2635, -337243110 - 527, 81685645759720L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Create [BeLink] with an action to clear configuration.
   *
   * The link is visible while a reset is required and hidden otherwise,
   * i.e. after configuration reset.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    // Clicking the link asks the model to reset its configuration; the resulting property changes
    // trigger the visibility updates registered below.
    val resetButton = link(
      text = PlatformSplitBundle.message(decodeString(1630379730 - 370, 1630379730 - 651, 9447297679285L.toInt())),
      lifetime = lifetime,
    ) {
      model.resetConfiguration()
    }
    // On an enabled-flag change the link is shown only when the new value is true and requireReset
    // also holds, which additionally checks the service's own enabled state.
    model.enabledProperty.advise(lifetime) { enable ->
      resetButton.setVisibility(enable && requireReset())
    }
    // Changes to either ping duration property or to any configuration property recompute whether
    // anything differs from its default.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { resetButton.setVisibility(requireReset()) }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { resetButton.setVisibility(requireReset()) }

    // Subscriptions cover the configuration properties present when the link is created.
    for (property in model.connectionConfigProperties) {
      property.subscribeOnChange(lifetime) { resetButton.setVisibility(requireReset()) }
    }
    // Sets the starting visibility, since the change subscriptions above fire only on later
    // changes.
    resetButton.setVisibility(requireReset())
    return resetButton
  }

  /**
   * Create new collapsible panel with information about ping durations of direct and ui channels
   */
  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    // The ping section opens expanded or collapsed according to the stored component state, and
    // each expand or collapse is written back so the choice is restored next time.
    row {
      verticalGrid(decodeString(-1548592050 - 9609, 1548592050 + 23191, 70666645525537L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decodeString(-1548592050 - 9610, -1548592050 - 6566, 70666645525537L.toInt())),
        model.componentState.pingPanelExpanded
      ).apply {
        isExpanded.advise(lifetime) { model.componentState.pingPanelExpanded = it }
      }
    }
  }

  /**
   * Builds one row for a ping kind: description, live ping value, a caption, an editable duration
   * and its unit selector.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    // The displayed value and the editable duration come from separate model properties, chosen by
    // kind.
    val delayProperty = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    // Before binding, text that does not parse as a long, such as "abc", is replaced by an empty
    // string; "-5" is kept and is then reported by the validation rule.
    val durationProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }.also {
      // a value that is not a number is cleared
      if (it.value.value.toLongOrNull() == null) {
        it.value.set("")
      }
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      // The live ping value is shown in a monospace font with a minimum width of 50, so the
      // columns after it shift less as the value changes.
      label(delayProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(minWidth = 50)
        .withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }
    existingRowChild(BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decodeString(-46136640 - 47632, 46136640 + 45762, 89258056526422L.toInt())))
        .withMargin(left = 25)
    }
    existingRowChild(BeSizingType.Fit) {
      // The text box is two-way bound to the duration's value and checked by
      // intValueTextBoxValidationRule on each edit.
      textBox(
        value = durationProperty.value,
        lifetime = lifetime,
      )
        .withValidationRule(
          lifetime = lifetime,
          validationRule = this@ConnectionConfigInternalWidgetTab::intValueTextBoxValidationRule,
        )
        .withMargin(left = 5)
    }
    existingRowChild(BeSizingType.Fit) {
      // The unit combo box edits the duration property's unit, separately from its numeric text.
      durationUnitComboBox(lifetime, durationProperty)
    }
  }

  /**
   * Groups the transport and wire rows in one collapsible section whose expansion state is stored
   * like the ping section's.
   */
  private fun VerticalGridBuilder.connectionStatePanel(
    lifetime: Lifetime,
    project: Project,
  ) {
    row {
      verticalGrid(decodeString(1221179190 + 28250, -1221179190 - 47457, 18772080838519L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decodeString(1221179190 + 28257, 1221179190 + 31275, 18772080838519L.toInt())),
        model.componentState.connectionStatePanelExpanded
      ).apply {
        isExpanded.advise(lifetime) { model.componentState.connectionStatePanelExpanded = it }
      }
    }
  }

  /**
   * Transport row: caption, live speed/state label, and a button that calls the subclass's
   * dropTransport for this project.
   */
  private fun SpanGridBuilder.transportPanel(
    lifetime: Lifetime,
    project: Project,
  ) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decodeString(1684511640 - 45784, -1684380570 - 59537, 106921526364705L.toInt())))
        .withSubItemMargin()
    }
    // Fill sizing lets the state label take the remaining row width, pushing the button to the
    // right.
    existingRowChild(BeSizingType.Fill) {
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(
        text = PlatformSplitBundle.message(decodeString(1310437860 - 39325, -1310437860 + 14667, 79958095755941L.toInt())),
        lifetime = lifetime,
      ) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Wire row, laid out like the transport row but with a Fit-sized state label; its button calls
   * dropWire.
   */
  private fun SpanGridBuilder.wirePanel(
    lifetime: Lifetime,
    project: Project,
  ) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decodeString(1504421460 + 10739, -1504421460 - 14098, 61313448686244L.toInt())))
        .withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(
        text = PlatformSplitBundle.message(decodeString(1609277460 + 33445, -1609277460 - 56902, 28714542022741L.toInt())),
        lifetime = lifetime,
      ) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Wraps the configuration property rows in a collapsible section whose expansion state is stored
   * in the component state.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decodeString(1523557680 - 59511, 1523557680 - 48401, 51104292363860L.toInt())) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decodeString(1523557680 - 59510, 1523557680 - 62638, 51104292363860L.toInt())),
        model.componentState.connectionConfigPanelExpanded
      ).apply {
        isExpanded.advise(lifetime) { model.componentState.connectionConfigPanelExpanded = it }
      }
    }
  }

  /**
   * Delegates to the SpanGridBuilder overload of connectionConfigPanel; the receiver type decides
   * which overload is called.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  /**
   * Adds one row per configuration property, in the order the model lists them.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    for (property in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, property)
    }
  }

  /**
   * Add to [this] [SpanGridBuilder] `row` containing name of configuration property
   * described by [property], text box for its value editing and optional [BeComboBox]
   * for [ConnectionConfigDurationProperty] or [BeLabel] with suffix string
   * [ConnectionConfigIntProperty.suffix]
   *
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(
    lifetime: Lifetime,
    property: ConnectionConfigProperty<*>
  ) {
    // The row starts with the property's name, indented under the section.
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(property.name).withSubItemMargin()
    }
    // a value that is not a number is cleared
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit) {
      textBox(
        value = property.value,
        lifetime = lifetime,
      )
        .withValidationRule(
          lifetime = lifetime,
          validationRule = this@ConnectionConfigInternalWidgetTab::intValueTextBoxValidationRule,
        )
        .withMargin(left = 10)
    }
    // Duration properties get a unit combo box and integer properties get a fixed label holding
    // their suffix; any other property type stops building with an error.
    val container: BeControl = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decodeString(-2000652480 - 39583, 2000652480 + 48889, 64563949092471L.toInt()))
    }
    existingRowChild(BeSizingType.Fit) {
      container.withMargin(left = 5)
    }
  }

  /**
   * "12" passes; "" and "1.5" fail integer parsing and get the first message; "-1" parses but gets
   * the negative-value message.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val value = valueString.toIntOrNull()
      ?: return ValidationCheckResult(decodeString(1905757800 + 17041, -1905757800 - 21498, 40332132102702L.toInt()))
    if (value < 0) {
      return ValidationCheckResult(decodeString(1905757800 + 17046, -1905757800 - 23607, 40332132102702L.toInt()))
    }
    return ValidationCheckResult(null, null, ValidationStates.validationPassed)
  }

  /**
   * Lists ConnectionConfigInternalWidgetModel.durationUnitValues and shows each unit via shorten;
   * the max width of 150 keeps the combo box narrow.
   */
  private fun durationUnitComboBox(
    lifetime: Lifetime,
    property: ConnectionConfigDurationProperty,
  ): BeControl =
    combobox(
      property = property.unit,
      lifetime = lifetime,
      values = ConnectionConfigInternalWidgetModel.durationUnitValues,
      component = { label(it.shorten()) },
    )
      .withMargin(left = 5)
      .withMaxSize(maxWidth = 150)

  /**
   * Adds margin to the left under parent's item to make UI more tidy.
   */
  protected fun BeControl.withSubItemMargin(): BeControl =
    withMargin(left = SUB_ITEM_MARGIN_LEFT)

  /**
   * Milliseconds are shown with a stored string, while every other unit shows its enum name, for
   * example SECONDS.
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String =
    when (this) {
      DurationUnit.MILLISECONDS -> decodeString(-446948700 - 65206, -446948700 - 41501, 110149178292540L.toInt())
      else -> name
    }
}
