package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty

import javax.swing.Icon

/**
 * UI data of a single forwarded-port row.
 * Holds [forwardedPortProperty] with the forwarded port shown in the row and its [statusProperty].
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)

  val statusProperty = PortForwardingStatusProperty()

  /**
   * Value of the remote port text box.
   */
  internal val remotePortValueProperty = Property("")

  /**
   * Value of the local port, shown either as a link or as an editable text box.
   */
  internal val localPortValueProperty = Property("")

  /**
   * Name of the forwarded port, kept in sync with its presentation.
   */
  val nameProperty: IProperty<String> = Property("")

  /**
   * Indicates whether the row is read only or not.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  val descriptionProperty: IProperty<String> = Property("")

  val tooltipProperty: Property<String> = Property("")

  private val myHasError: IOptProperty<Boolean> = OptProperty(false)

  /**
   * Whether one of the port text boxes currently fails validation.
   */
  val hasError: IOptPropertyView<Boolean>
    get() = myHasError

  /**
   * Lifetime of the name and description listeners of the port shown since the last [reset].
   */
  private var resetLifetime: LifetimeDefinition = lifetime.createNested()

  init {
    forwardedPortProperty.advise(lifetime) {
      reset()
    }
  }

  /**
   * List of cells that is presented as a row of a table.
   */
  fun asLineInTable(
    lifetime: Lifetime,
    columns: Set<PortForwardingBackendControlCenterColumns>?,
  ): List<BeControl> {
    // Create cells
    val portStateIcon = icon(lifetime, statusProperty.icon).apply {
      tooltipProperty.flowInto(lifetime, tooltip)
    }

    val nameTextBox = nameProperty.textBox(lifetime)

    val targetPortPrefixText =
      withMargin(
        label =
          richText(targetPortPrefix.lowercase().replaceFirstChar { firstLetter -> firstLetter.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)),
        margin = BeMarginsBuilder.margin(20, 0, 20, 0),
      )

    val counterpartPortPrefixText = withMargin(
      label = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)),
      margin = BeMarginsBuilder.margin(20, 0, 20, 0),
    )

    val arrowCell = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)

    val outputBeComponent = createLocalPortWithUrl(lifetime, remotePortTextBox, nameTextBox)

    val targetPortControl = getTargetPortControl(outputBeComponent, remotePortTextBox)

    val counterpartPortControl = getCounterpartPortControl(outputBeComponent, remotePortTextBox)

    // Use the cells
    return when (columns) {
      null -> {
        listOf()
      }
      else -> {
        columns.map { column ->
          when (column) {
            PortForwardingBackendControlCenterColumns.STATUS -> {
              portStateIcon
            }
            PortForwardingBackendControlCenterColumns.NAME -> {
              nameTextBox
            }
            PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> {
              targetPortPrefixText
            }
            PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> {
              counterpartPortPrefixText
            }
            PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> {
              targetPortControl
            }
            PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> {
              counterpartPortControl
            }
            PortForwardingBackendControlCenterColumns.ARROW_TEXT -> {
              arrowCell
            }
          }
        }
      }
    }
  }

  /**
   * Reset UI row data to actual values provided by [forwardedPortProperty]
   */
  fun reset() {
    when (val forwardedPort = forwardedPortProperty.value) {
      null -> {
        return
      }
      else -> {
        resetLifetime.terminate()
        resetLifetime = lifetime.createNested()
        updateTargetPortValueProperty(forwardedPort)
        updateNameProperty(forwardedPort)
        updateDescriptionProperty(forwardedPort)
        onReset(forwardedPort)
      }
    }
  }

  /**
   * Holds the target port number of the forwarded port.
   */
  abstract val targetPortValueProperty: IProperty<String>

  /**
   * Defines prefix for the cell with [ForwardedPort.targetPortNumber] value in UI
   */
  abstract val targetPortPrefix: String

  /**
   * Returns control to be displayed in the cell for the target port [ForwardedPort.targetPortNumber]
   */
  abstract fun getTargetPortControl(
    localPortUrl: BeGrid,
    remotePortTextBox: BeTextBox,
  ): BeControl

  /**
   * Holds the counterpart port number, set once the server socket port is assigned.
   */
  abstract val counterpartPortValueProperty: IProperty<String>

  /**
   * Defines prefix for the cell with [counterpartPortValueProperty] value in UI
   */
  abstract val counterpartPortPrefix: String

  /**
   * Returns control to be displayed in the cell for the counterPartPort [counterpartPortValueProperty]
   */
  abstract fun getCounterpartPortControl(
    localPortUrl: BeGrid,
    remotePortTextBox: BeTextBox,
  ): BeControl

  /**
   * Defines the readonly status of the row
   */
  abstract val isReadOnly: Boolean

  /**
   * The name of the row
   */
  abstract val name: String

  /**
   * Called by [reset] after the target port, name and description have been updated.
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Port number to forward, or `null` if it cannot be derived.
   */
  abstract fun getPortToForwardOrNull(): Int?

  /**
   * Preferred server-socket port number for this forward, or `null` if it cannot be derived.
   */
  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  fun updateStateDependentData(newState: ServerSocketPortState) {
    val newStatus = when (newState) {
      is ServerSocketPortState.Assigned -> {
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> {
        PortForwardingStatus.Error(newState.reason)
      }
      is ServerSocketPortState.NotAssigned -> {
        PortForwardingStatus.Pending
      }
    }
    statusProperty.status.set(newStatus)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    nameProperty.set(forwardedPort.presentation.name ?: "")

    nameProperty.advise(resetLifetime) { newName ->
      forwardedPort.presentation.name = newName
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    descriptionProperty.set(forwardedPort.presentation.description ?: "")

    descriptionProperty.advise(resetLifetime) { newDescription ->
      forwardedPort.presentation.description = newDescription
    }
  }

  /**
   * Mirrors a source port property into a target port property,
   * but only when the source value is a valid port number.
   *
   * Parse the incoming value as an integer and check that it falls within the
   * allowed port range. If valid the original string is forwarded unchanged;
   * otherwise an empty string is set to clear the target.
   *
   * @param lifetime lifetime
   * @param sourcePortProperty The observable port string to read from.
   * @param portToUpdateProperty The observable port string to update
   *        when [sourcePortProperty] holds a valid number.
   */
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>,
  ) {
    sourcePortProperty.advise(lifetime) { newValue ->
      val parsedPort = newValue.toIntOrNull()
      val valueToStore = when {
        parsedPort != null && parsedPort.isPortNumberValid() -> newValue
        else -> ""
      }

      portToUpdateProperty.set(valueToStore)
    }
  }

  /**
   * Parses [portString] as a port number and, if valid, returns it;
   * otherwise returns `null`.
   *
   * @param portString Raw string that should represent a port number.
   * @return `Int?` – the valid port number or `null`
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val parsedPort = portString.toIntOrNull()
    logger.debug { decodeString(250027308, 250030836, -250043117) + parsedPort }

    if (parsedPort == null) {
      logger.debug { decodeString(250027307, 250033022, -250043117) + portString }
      return null
    }

    val isValid = parsedPort.isPortNumberValid()
    logger.debug {
      decodeString(250027306, -250032684, -250043117) + portString +
        decodeString(250027305, -250036208, -250043117) + isValid
    }
    if (!isValid) {
      return null
    }
    logger.debug { decodeString(250027304, 250048644, -250043117) + parsedPort }
    return parsedPort
  }


  ///region Target Port value logic

  open val localPortTextBoxValidator: (String) -> ValidationCheckResult
    get() = { portString ->
      val validationResult = validatePortString(portString)

      if (validationResult.states != ValidationStates.validationPassed) {
        validationResult
      }
      else if (portString.isNotBlank() && isFrontendPortAlreadyForwarded(portString.toInt())) {
        ValidationCheckResult(
          errorMessage = SplitBackendBundle.message(decodeString(1657364550, 1657364071, -1657350036)),
          states = ValidationStates.validationError)
      }
      else {
        ValidationCheckResult(
          states = ValidationStates.validationPassed)
      }
    }

  open val remotePortTextBoxValidator: (String) -> ValidationCheckResult
    get() = { portString ->
      val validationResult = validatePortString(portString)

      if (validationResult.states != ValidationStates.validationPassed) {
        validationResult
      }
      else if (portString.isNotBlank() && isBackendPortAlreadyForwarded(portString.toInt())) {
        ValidationCheckResult(
          errorMessage = SplitBackendBundle.message(decodeString(460629226, 460649390, -460645183)),
          states = ValidationStates.validationError)
      }
      else {
        ValidationCheckResult(
          states = ValidationStates.validationPassed)
      }
    }

  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    val forwardedPorts = ForwardedPortsFilter.filterBackendForwardedPorts(
      PerClientPortForwardingManager.getInstance(application.getControllerSession()).ports,
      port
    )
    return forwardedPorts.isNotEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    val forwardedPorts = ForwardedPortsFilter.filterFrontendForwardedPorts(
      PerClientPortForwardingManager.getInstance(application.getControllerSession()).ports,
      port
    )
    return forwardedPorts.isNotEmpty()
  }

  /**
   * Updates the UI representation of the port‑forwarding row based on [status].
   *
   * @param status New [PortForwardingStatus] to display.
   * @param remotePortValueTextBox Text field that holds the remote port number.
   * @param localPortWithUrlGrid Grid that contains either a link to the forwarded URL or a text
   *        box for entering the local port.
   */
  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    // Default UI values – may be overridden by the concrete status handling below
    var selectedIcon: Icon = AllIcons.General.BalloonError
    var selectedTooltip: String = errorTooltipMessage
    val currentPort = forwardedPortProperty.value
    val currentLocalPortValue = localPortValueProperty.value
    val currentRemotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Success -> {
        // Create a link that opens the forwarded URL
        val linkControl = createLocalUrlLink(lifetime, currentLocalPortValue, currentRemotePortValue)
        localPortWithUrlGrid.setElement(linkControl)
        remotePortValueTextBox.enabled.set(false)

        // Show the port's own icon and tooltip, if any
        if (currentPort != null) {
          selectedIcon = currentPort.presentation.icon ?: forwardedIcon
          selectedTooltip = currentPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }
      }

      is PortForwardingStatus.Pending -> {
        // Pending – editable text field with validation
        selectedIcon = status.defaultIcon
        selectedTooltip = status.getMessage(currentPort)

        val textBox = localPortValueProperty.textBox(lifetime)
          .withValidationRule(lifetime, localPortTextBoxValidator)
          .apply {
            this.validationResult.advise(lifetime) { validationResult ->
              myHasError.set(validationResult.state != ValidationStates.validationPassed)
            }
          }
        localPortWithUrlGrid.setElement(textBox)
      }
      is PortForwardingStatus.Error -> {
        // Error – static error message
        selectedIcon = errorIcon
        selectedTooltip = errorTooltipMessage
        val label = label(errorTooltipMessage)
        localPortWithUrlGrid.setElement(label)
      }
    }
    tooltipProperty.set(selectedTooltip)
    statusProperty.icon.set(selectedIcon)
  }

  ///endregion


  ///region Read-only logic

  /**
   * Transforms the row into a read‑only state.
   *
   * @param remotePortValueTextBox Text field that holds the remote port number.
   * @param localPortWithUrlGrid Grid that contains either a link to the forwarded URL or a text
   *        box for entering the local port.
   * @param forwardToNameTextBox Text field that holds the name of the row
   */
  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    forwardToNameTextBox: BeTextBox,
  ) {
    tooltipProperty.set(readOnlyTooltipText)

    val linkControl = createLocalUrlLink(lifetime, localPortValueProperty.value, remotePortValueProperty.value)
    localPortWithUrlGrid.setElement(linkControl)
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    forwardToNameTextBox.enabled.set(false)
  }

  ///endregion


  ///region Exposed port logic

  /**
   * Turns the UI into a “exposed port” view.
   *
   * @param forwardPortValueTextBox Text field that holds the remote port number.
   * @param forwardToUrlGrid Grid that contains a text box that represents the port and URL that the exposed port has been generated to
   */
  private fun updateRowAsExposed(forwardPortValueTextBox: BeTextBox, forwardToUrlGrid: BeGrid) {
    val currentPort = forwardedPortProperty.value
    // grab the configuration from ForwardedPort
    val urlExposure = currentPort?.configuration as? PortConfiguration.UrlExposure ?: return

    // keep local port property in sync with the exposed URL
    localPortValueProperty.set(urlExposure.exposedUrl)

    // create a simple link that opens the exposed URL
    val urlLabel = link(localPortValueProperty.value, lifetime, urlExposure.exposedUrl)

    // slot it into the grid that normally holds the “forward to” link
    forwardToUrlGrid.setElement(urlLabel)

    // lock the fields so the user can’t modify them
    forwardPortValueTextBox.enabled.set(false)
    forwardToUrlGrid.enabled.set(false)
  }

  ///endregion


  ///region Remote Port Values

  protected fun validatePortString(portString: String): ValidationCheckResult {
    // Trivial checks
    if (portString.isBlank()) {
      // leave errorMessage and warningMessage to null, considering it input in process
      return ValidationCheckResult(
        states = ValidationStates.validationPassed)
    }

    val portNumber = portString.toIntOrNull() ?: return ValidationCheckResult(
      errorMessage = SplitBackendBundle.message(decodeString(-1410961494, 1410974990, 1410979722)),
      states = ValidationStates.validationError)

    if (!portNumber.isPortNumberValid()) {
      return ValidationCheckResult(
        errorMessage = PlatformSplitBundle.message(decodeString(-1410961493, 1410973814, 1410979722), portNumber, PortForwardingConfiguration.validPortsRange.toString()),
        states = ValidationStates.validationError)
    }

    return ValidationCheckResult(
      states = ValidationStates.validationPassed)
  }

  private fun createLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    val onClickUrl = decodeString(-1786567924, 1786574740, 1786551080) + remotePortValue
    return link(localPortValue, lifetime, onClickUrl)
  }

  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    return portProperty.textBox(lifetime)
      .withValidationRule(lifetime, remotePortTextBoxValidator)
      .apply {
        this.validationResult.advise(lifetime) { validationResult ->
          myHasError.set(validationResult.state != ValidationStates.validationPassed)
        }
      }
  }

  /**
   * Builds a horizontal grid for the local port cell. Depending on the status it holds a link to the
   * forwarded port, an editable local port text box or an error label.
   *
   * The grid listens to:
   * - `statusProperty.status` – resets the row and updates the cell and status icon.
   * - `forwardedPortProperty` – shows the exposed URL or updates the cell from the current status.
   * - `isReadOnlyProperty` – locks the grid when the row is read‑only.
   *
   * @param lifetime Determines when the created components are disposed.
   * @param remotePortValueTextBox Text box that holds the remote port number.
   * @param nameTextBox Text box that holds the user‑visible name.
   * @return `BeGrid` containing the local port control.
   */
  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {

    // The actual component that will render in the dialog.
    val localPortWithUrlGrid = horizontalGrid {}

    // Initial status handling
    statusProperty.status.advise(lifetime) { newStatus ->
      reset()
      updatePortStatus(newStatus, remotePortValueTextBox, localPortWithUrlGrid)
    }

    // Listen to forwarded‑port changes – reset UI accordingly
    forwardedPortProperty.advise(lifetime) { port ->
      when {
        // Exposed port – show its URL
        port != null && port.configuration.isExposedPort() -> {
          updateRowAsExposed(remotePortValueTextBox, localPortWithUrlGrid)
        }
        // Fallback – use the current status (could be Success, Pending, etc.)
        else -> {
          updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
        }
      }
    }

    // Read‑only support
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }

    return localPortWithUrlGrid
  }

  ///endregion

  companion object {
    // Packed string table, entries are decoded on first use by decodeString
    private val encodedStrings: Array<String?> = unpackStrings()

    private val decodedStrings = arrayOfNulls<String>(39)

    private val logger = Logger.getInstance(Companion::class.java)

    ///region Errors tooltip

    private val errorTooltipMessage: String = SplitBackendBundle.message(decodeString(-2017782106, 2017785745, 2017767088))

    private val errorIcon = AllIcons.General.BalloonError

    ///endregion


    ///region Forwarded icon and tooltip

    private val forwardedStateTooltipMessage = SplitBackendBundle.message(decodeString(-2017782112, -2017766769, 2017767088))

    private val forwardedIcon = AllIcons.General.InspectionsOK

    ///endregion


    ///region Read-Only items

    private val readOnlyTooltipText = SplitBackendBundle.message(decodeString(-2017782110, 2017782822, 2017767088))

    ///endregion


    ///region Remote Port values

    /**
     * Checks that the port lies within [PortForwardingConfiguration.validPortsRange].
     */
    private fun Int.isPortNumberValid() = this in PortForwardingConfiguration.validPortsRange

    ///endregion


    ///region String table

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(39)
      val count = unpackChunks("", 8, 18, strings, 0)
      unpackChunks("", 13, 40, strings, count)
      return strings
    }

    /**
     * Splits [data] into chunks, each following chunk length being stored in the char before it,
     * and stores every unmasked chunk into [target] starting at [startIndex].
     * Returns the index after the last stored chunk.
     */
    private fun unpackChunks(data: String, firstLength: Int, seed: Int, target: Array<String?>, startIndex: Int): Int {
      var index = startIndex
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        var charIndex = 0
        do {
          chars[charIndex] = (chars[charIndex].code xor (seed xor chunkMask(charIndex % 7))).toChar()
          charIndex++
        } while (charIndex < chars.size)
        target[index++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return index
        }
        length = data[position].code
        position++
      }
    }

    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 7; 1 -> 75; 2 -> 4; 3 -> 66; 4 -> 19; 5 -> 69
      else -> 59
    }

    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      val index = (id xor seed xor 0xb834) and 0xffff
      val cached = decodedStrings[index]
      if (cached != null) {
        return cached
      }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = keyShift(chars[0].code and 0xff)
      val mixed = salt xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (charIndex in chars.indices) {
        if (charIndex % 2 == 0) {
          chars[charIndex] = (chars[charIndex].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[charIndex].code) and 0xff
        }
        else {
          chars[charIndex] = (chars[charIndex].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[charIndex].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    private fun keyShift(value: Int): Int = when (value) {
      0 -> 123; 1 -> 212; 2 -> 9; 3 -> 221; 4 -> 192; 5 -> 217; 6 -> 77; 7 -> 152
      8 -> 39; 9 -> 180; 10 -> 244; 11 -> 122; 12 -> 70; 13 -> 86; 14 -> 172; 15 -> 158
      16 -> 176; 17 -> 82; 18 -> 134; 19 -> 207; 20 -> 12; 21 -> 0; 22 -> 199; 23 -> 52
      24 -> 136; 25 -> 118; 26 -> 197; 27 -> 96; 28 -> 53; 29 -> 48; 30 -> 167; 31 -> 109
      32 -> 240; 33 -> 235; 34 -> 161; 35 -> 142; 36 -> 90; 37 -> 218; 38 -> 92; 39 -> 133
      40 -> 18; 41 -> 220; 42 -> 98; 43 -> 121; 44 -> 195; 45 -> 87; 46 -> 27; 47 -> 33
      48 -> 35; 49 -> 68; 50 -> 184; 51 -> 173; 52 -> 78; 53 -> 55; 54 -> 127; 55 -> 188
      56 -> 236; 57 -> 196; 58 -> 49; 59 -> 227; 60 -> 74; 61 -> 69; 62 -> 95; 63 -> 147
      64 -> 174; 65 -> 115; 66 -> 51; 67 -> 103; 68 -> 137; 69 -> 250; 70 -> 155; 71 -> 141
      72 -> 154; 73 -> 225; 74 -> 254; 75 -> 229; 76 -> 26; 77 -> 191; 78 -> 108; 79 -> 253
      80 -> 81; 81 -> 202; 82 -> 230; 83 -> 15; 84 -> 231; 85 -> 242; 86 -> 241; 87 -> 203
      88 -> 159; 89 -> 28; 90 -> 7; 91 -> 252; 92 -> 219; 93 -> 247; 94 -> 110; 95 -> 224
      96 -> 113; 97 -> 107; 98 -> 36; 99 -> 200; 100 -> 60; 101 -> 67; 102 -> 226; 103 -> 89
      104 -> 205; 105 -> 112; 106 -> 45; 107 -> 201; 108 -> 239; 109 -> 14; 110 -> 21; 111 -> 32
      112 -> 19; 113 -> 37; 114 -> 182; 115 -> 97; 116 -> 246; 117 -> 42; 118 -> 232; 119 -> 57
      120 -> 215; 121 -> 46; 122 -> 99; 123 -> 80; 124 -> 183; 125 -> 20; 126 -> 100; 127 -> 88
      128 -> 181; 129 -> 213; 130 -> 148; 131 -> 120; 132 -> 194; 133 -> 31; 134 -> 5; 135 -> 248
      136 -> 251; 137 -> 144; 138 -> 117; 139 -> 255; 140 -> 101; 141 -> 130; 142 -> 83; 143 -> 198
      144 -> 71; 145 -> 186; 146 -> 24; 147 -> 29; 148 -> 54; 149 -> 84; 150 -> 156; 151 -> 58
      152 -> 38; 153 -> 223; 154 -> 64; 155 -> 8; 156 -> 56; 157 -> 150; 158 -> 163; 159 -> 22
      160 -> 2; 161 -> 169; 162 -> 75; 163 -> 119; 164 -> 179; 165 -> 128; 166 -> 146; 167 -> 170
      168 -> 189; 169 -> 185; 170 -> 126; 171 -> 104; 172 -> 138; 173 -> 30; 174 -> 168; 175 -> 175
      176 -> 125; 177 -> 153; 178 -> 76; 179 -> 47; 180 -> 25; 181 -> 116; 182 -> 245; 183 -> 102
      184 -> 44; 185 -> 6; 186 -> 132; 187 -> 1; 188 -> 23; 189 -> 111; 190 -> 65; 191 -> 94
      192 -> 62; 193 -> 3; 194 -> 149; 195 -> 228; 196 -> 222; 197 -> 131; 198 -> 166; 199 -> 208
      200 -> 145; 201 -> 93; 202 -> 72; 203 -> 210; 204 -> 59; 205 -> 106; 206 -> 238; 207 -> 34
      208 -> 16; 209 -> 139; 210 -> 164; 211 -> 193; 212 -> 41; 213 -> 140; 214 -> 135; 215 -> 234
      216 -> 11; 217 -> 206; 218 -> 124; 219 -> 114; 220 -> 237; 221 -> 243; 222 -> 129; 223 -> 216
      224 -> 249; 225 -> 10; 226 -> 151; 227 -> 187; 228 -> 73; 229 -> 190; 230 -> 160; 231 -> 143
      232 -> 178; 233 -> 177; 234 -> 66; 235 -> 105; 236 -> 214; 237 -> 17; 238 -> 162; 239 -> 157
      240 -> 13; 241 -> 91; 242 -> 63; 243 -> 233; 244 -> 204; 245 -> 50; 246 -> 165; 247 -> 79
      248 -> 85; 249 -> 209; 250 -> 40; 251 -> 43; 252 -> 4; 253 -> 61; 254 -> 211
      else -> 171
    }

    ///endregion
  }
}
