/*
 * Backs a connection-configuration widget with reactive properties: ping counts become padded
 * display strings, user-edited ping delays and transport timeouts are parsed into durations, and
 * these are pushed into the transport settings, the wire storage and a UI delay processor. Kotlin
 * runs the property initializers and the init block in the order they appear, so stored widget
 * state is copied into the duration properties first, and only then are write-back subscriptions
 * attached. The UI delay processor is started after that, and the enabled flag is bound last. A
 * direct-ping delay is halved into a one-sided delay, which is then sent to the guest clients'
 * ping requests. Subclasses supply componentState, the ping sources and getWireStorage, and these
 * are called during superclass construction, so they must not rely on subclass fields.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.rd.platform.codeWithMe.connection.IdleState
import com.jetbrains.rd.platform.codeWithMe.connection.wire.storage.WireStorage
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionPropertyFactory
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigDurationStateProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.transport.settings.options.TransportSettings
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsPresentationUtil
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * Both lifetime and project are used while the fields below are initialized, and lifetime also
 * bounds every subscription and coroutine the model starts.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {

  /**
   * Seeded once from the widget service; afterwards the proxy-state listener writes it, and the
   * init block copies every non-null change back to the service.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  /**
   * Integer pings from the subclass source are turned into text by delayPresentation for as long
   * as lifetime is alive.
   */
  val pingsDirectProperty: IProperty<String> = Property("").also { property ->
    getDirectPings(project).flowInto(lifetime, property) { delayPresentation(it) }
  }
  val pingUiProperty: IProperty<String> = Property("").also { property ->
    getUiPings(project).flowInto(lifetime, property) { delayPresentation(it) }
  }

  /**
   * Holds half of the requested direct delay; its advise in init forwards each new value to the
   * current guest client's ping request.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-764662380 - -(-29079).toChar().code, -764662380 - -29658, 78830594360815L.toInt()),
    defaultUnit = DurationUnit.MILLISECONDS
  ) {
    // Text that cannot be turned into a duration is ignored, so the one-sided delay keeps its
    // previous value.
    it.toKotlinDurationOrNull()?.let(::onDirectPingDelayChanged)
  }
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-764662380 - -(-29078).toChar().code, -764662380 - -27077, 78830594360815L.toInt()),
    defaultUnit = DurationUnit.MILLISECONDS
  ) {
    // The UI delay is passed on unchanged to the UI delay processor rather than to the wire.
    it.toKotlinDurationOrNull()?.let(::onUiPingDelayChanged)
  }
  /**
   * The two ping-delay properties are kept apart from connectionConfigProperties, so
   * resetConfiguration always covers them, even when a subclass overrides that getter.
   */
  private val _pingDelayProperties = arrayOf<ConnectionConfigProperty<*>>(delayPingDirectProperty, delayPingUiProperty)

  abstract val componentState: ConnectionConfigurationWidgetState

  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Subscribes on the application message bus until the given lifetime ends; each reported state
   * sets enabledProperty, whose advise in init then stores it in the widget service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    ApplicationManager.getApplication().messageBus.subscribe(
      lifetime,
      ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
        override fun onStateChanged(state: Boolean) {
          logger.trace { "$stateTraceMessage$state" }
          enabledProperty.set(state)
        }
      })
  }

  /**
   * Written every 500 ms while startWireStatsUpdater is running; it stays empty until then.
   */
  val transportSpeedStateProperty: IProperty<String> = Property<String>(value = "")
  /**
   * Starts as the initial idle state text and follows the bandwidth calibration value of the
   * current session's client state; if getState returns null, an error is logged and the initial
   * text remains.
   */
  val wireConnectionStateProperty: IProperty<String> = Property<String>(value = IdleState.INITIAL.toString()).also { property ->
    val wireStorage = getWireStorage()
    val currentState = wireStorage.getState(ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication()).clientId)
    if (currentState == null) {
      logger.error(decryptString(-764662380 - -(-29077).toChar().code, 764662380 - 23957, 78830594360815L.toInt()))
    }
    else {
      currentState.model.jb_pingPropagator.bandwidthCalibrationRdo.flowInto(lifetime, property) { it.toString() }

      // Only the guest client states present at construction time are advised; each time one
      // reports connected, the current one-sided delay is sent again, unless the widget is
      // disabled.
      wireStorage.getGuestClientsStates()
        .forEach { state ->
          state.model.jb_pingPropagator.connected.advise(lifetime) { connected ->
            if (connected) {
              if (!service<ConnectionConfigurationWidgetService>().isEnabled) return@advise
              // If either the config or the request object is null, the safe calls skip the delay
              // update.
              state.model.jb_pingPropagator.pingsAndDelayConfigRdo?.pingRequestRdo?.setDelay(delayPingDirectOneSideProperty.value)
            }
          }
        }
    }
  }

  /**
   * Declared lazy, but _connectionConfigProperties reads all three during construction, so they
   * are created then.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    // Each parsed edit is written straight into TransportSettings; input that cannot be parsed
    // changes nothing.
    ConnectionPropertyFactory.createDurationProperty(lifetime, TransportSettings.connectionIdleTimeoutOption()) {
      it.toKotlinDurationOrNull()?.let { duration -> TransportSettings.setConnectionIdleTimeout(duration) }
    }
  }
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, TransportSettings.pingsIntervalOption()) {
      it.toKotlinDurationOrNull()?.let { duration -> TransportSettings.setPingsInterval(duration) }
    }
  }
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, TransportSettings.transportLifetimeTerminationDelayOption()) {
      it.toKotlinDurationOrNull()?.let { duration -> TransportSettings.setTransportLifetimeTerminationDelay(duration) }
    }
  }

  /**
   * Default set returned by connectionConfigProperties; a subclass override changes what is shown
   * and reset.
   */
  private val _connectionConfigProperties = arrayOf<ConnectionConfigProperty<*>>(
    connectionIdleTimeoutProperty, pingsIntervalProperty, transportLifetimeTerminationDelayProperty)

  @Suppress("UnstableApiUsage")
  fun startWireStatsUpdater(lifetime: Lifetime) {
    // Background loop that refreshes the wire statistics text every 500 ms; it stops once the
    // lifetime is cancelled.
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        // The property is set on the UI thread in a child job that is not awaited, so the loop
        // goes on to its delay at once.
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(
              WireStatsRegistryService.getInstance()
                .getRegisteredWires()
            )
          )
        }

        delay(500)
      }
    }
  }

  /**
   * Resets only those properties that are not already default, across the ping delays plus
   * whatever connectionConfigProperties currently returns.
   */
  open fun resetConfiguration() {
    _allConfigProperties
      .forEach { if (!it.isDefault()) it.reset() }
  }

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * A new concatenated array is built on each access, so overrides of connectionConfigProperties
   * are picked up.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  abstract fun getWireStorage(): WireStorage

  /**
   * Runs in the lifetime's coroutine scope; its delay field is set by onUiPingDelayChanged.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  init {
    // Stored values are copied in before subscribeStateOnPropertiesChange runs, so the write-back
    // subscriptions are attached only once those values are in place.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }

    // The current session's guest client is looked up on every change; if none is found, an info
    // message is logged and the delay is dropped, not queued.
    delayPingDirectOneSideProperty.advise(lifetime) {
      val guestClientState = getWireStorage().getGuestClientsState(
        ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication()).clientId) ?: run {
        logger.info(decryptString(-1531946160 + -(-14687).toChar().code, 1531946160 + (-9606).toChar().code, 45098688588448L.toInt()))
        return@advise
      }
      if (!service<ConnectionConfigurationWidgetService>().isEnabled) return@advise
      guestClientState.pingRequestRdo.setDelay(it)
    }
  }

  /**
   * Each property is paired with the state field of the same meaning, so edits persist into
   * componentState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  /**
   * The stored Long is copied as text into the editable value, and the unit is copied as is.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Duration division, for example 300 ms becomes 150 ms for each direction.
   */
  private fun onDirectPingDelayChanged(delay: Duration) = delayPingDirectOneSideProperty.set(delay / 2)

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.delay = delay
  }

  /**
   * From 1000 upward the value is shown in seconds, so 1500 is formatted as 1.5 and padded to five
   * characters before the suffix; below 1000, for example 42, the value is padded to four
   * characters ("  42") and its suffix is appended.
   */
  @NlsSafe
  private fun delayPresentation(valueMs: Int) =
    if (valueMs >= 1000)
      decryptString(-1802212500 + -(-16821).toChar().code, 1802212500 + (-30474).toChar().code, 135323336839997L.toInt())
        .format(valueMs / 1000.0).padStart(5) +
      decryptString(-1802212500 + -(-16827).toChar().code, -1802212500 + -(-9922).toChar().code, 135323336839997L.toInt())
    else "${valueMs.toString().padStart(4)}${
      decryptString(-1802212500 + -(-16820).toChar().code, 1802212500 + (-11220).toChar().code, 135323336839997L.toInt())
    }"

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    this.value.set(property.value.toString())
    this.unit.set(property.unit)
  }

  /**
   * Registers a change handler that copies each edited value and unit into the given state
   * property until lifetime ends.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) {
      stateProperty.apply {
        // Text that is not a valid Long is stored as 0, for example "abc" with unit SECONDS
        // becomes 0 seconds.
        value = it.value.toLongOrNull() ?: 0
        unit = it.unit
      }
    }
  }

  companion object {
    // Per-character xor masks of the encoded string tables
    private val STRING_TABLE_MASK = intArrayOf(55, 78, 125, 73, 119, 1, 98)
    private val TRACE_MESSAGE_MASK = intArrayOf(30, 43, 19, 127, 116, 25, 62)

    // Substitution table picked by the first character of an encoded entry
    private val STRING_KEY_TABLE = intArrayOf(
      50, 26, 89, 248, 146, 175, 56, 231, 166, 144, 189, 124, 151, 123, 235, 6,
      198, 64, 74, 138, 186, 116, 75, 159, 229, 251, 238, 237, 165, 22, 60, 168,
      32, 216, 38, 47, 4, 160, 147, 37, 94, 201, 82, 8, 134, 0, 55, 24,
      204, 203, 86, 107, 62, 31, 163, 244, 215, 130, 59, 45, 212, 187, 224, 181,
      200, 218, 178, 208, 69, 14, 180, 127, 9, 16, 51, 227, 184, 169, 28, 44,
      113, 10, 148, 80, 137, 173, 126, 129, 106, 20, 1, 241, 236, 66, 191, 230,
      133, 246, 125, 2, 197, 77, 88, 108, 85, 33, 120, 46, 92, 243, 12, 23,
      220, 99, 177, 158, 112, 209, 143, 228, 109, 104, 115, 72, 21, 156, 170, 167,
      78, 119, 192, 249, 49, 176, 96, 110, 63, 102, 199, 128, 65, 111, 247, 132,
      79, 226, 188, 29, 15, 87, 54, 3, 222, 41, 190, 196, 67, 245, 30, 232,
      81, 43, 142, 91, 114, 183, 164, 250, 254, 202, 35, 7, 139, 155, 68, 239,
      223, 211, 117, 145, 84, 240, 135, 171, 179, 136, 157, 122, 149, 48, 103, 233,
      118, 25, 61, 97, 207, 161, 234, 90, 225, 18, 39, 140, 242, 154, 221, 57,
      185, 172, 195, 73, 71, 58, 13, 162, 150, 210, 98, 194, 53, 70, 205, 253,
      5, 52, 174, 95, 76, 36, 213, 93, 40, 193, 17, 27, 121, 19, 141, 217,
      153, 83, 214, 34, 252, 42, 101, 131, 105, 152, 255, 206, 219, 11, 182, 100,
    )

    /**
     * Each decodeChunks call appends its decoded chunks in order, so the position in this array is
     * the index that decryptString uses.
     */
    private val encryptedStrings: Array<String> = mutableListOf<String>().also {
      decodeChunks("", 8, 60, it)
      decodeChunks("", 13, 116, it)
    }.toTypedArray()

    /**
     * One cache slot per table entry, filled the first time decryptString decodes that entry.
     */
    private val decryptedStrings = arrayOfNulls<String>(27)

    private val logger = logger<Companion>()

    /**
     * Only units from milliseconds upward are offered to the widget.
     */
    val durationUnitValues: List<DurationUnit> =
      DurationUnit.entries.filterNot { it == DurationUnit.NANOSECONDS || it == DurationUnit.MICROSECONDS }

    /**
     * Used as the prefix of the trace message logged in onStateChanged.
     */
    private val stateTraceMessage = xorDecode("", 25, TRACE_MESSAGE_MASK)

    // Splits a length-prefixed sequence of encoded chunks and decodes each of them
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // The first chunk's length is passed in; every later chunk is preceded by one character
      // whose code is its length, e.g. a code of 5 means the next five characters.
      var position = 0
      var length = firstLength
      while (true) {
        into.add(xorDecode(encoded.substring(position, position + length), key, STRING_TABLE_MASK))
        position += length
        // Stops once the last chunk reaches the end of the input, so the input must end exactly on
        // a chunk boundary.
        if (position >= encoded.length) break
        length = encoded[position].code
        position++
      }
    }

    /**
     * Each character is XORed with key XOR mask[i % mask.size], so the mask repeats; with a
     * 7-entry mask, index 7 reuses mask[0].
     */
    private fun xorDecode(encoded: String, key: Int, mask: IntArray): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor mask[i % mask.size])).toChar()
      }
      return String(chars).intern()
    }

    // Decrypts and caches an entry of the encoded string table
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id XOR seed XOR the constant select the entry.
      val index = (id xor seed xor 0xffffbe17.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index].toCharArray()
      // The first encoded character, reduced to one byte, picks the shift from the substitution
      // table.
      val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
      val keyMix = key xor seed
      // The low byte and the next byte of key XOR seed each have the shift subtracted and are
      // wrapped into 0..255, e.g. 10 minus 20 gives 246.
      var evenKey = (keyMix and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((keyMix and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate keys; after each character, its key is rotated right
      // by 3 bits within a byte and XORed with the decoded character, so an entry can only be
      // decoded from its start.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The interned result is cached, so later calls with the same index return it without
      // decoding.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
