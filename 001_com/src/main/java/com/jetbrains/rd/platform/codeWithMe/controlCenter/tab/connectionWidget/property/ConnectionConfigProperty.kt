package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.platform.codeWithMe.transport.settings.options.TransportSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A setting of the connection widget, edited as text; [T] is what its changes tell. */
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultValue: String) {
  val value: IProperty<String> = Property(defaultValue)

  protected abstract val current: T

  open fun isDefault(): Boolean = value.value == defaultValue

  open fun reset() = value.set(defaultValue)

  open fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit) = value.advise(lifetime) { handler(current) }
}

/** A duration as the widget edits it: a number as text, in a unit. */
data class DurationValue(val value: String, val unit: DurationUnit) {
  fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)
}

class ConnectionConfigDurationProperty(name: String, defaultValue: String, private val defaultUnit: DurationUnit) :
  ConnectionConfigProperty<DurationValue>(name, defaultValue) {
  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  override val current: DurationValue get() = DurationValue(value.value, unit.value)

  override fun isDefault(): Boolean = super.isDefault() && unit.value == defaultUnit

  override fun reset() {
    super.reset()
    unit.set(defaultUnit)
  }

  override fun subscribeOnChange(lifetime: Lifetime, handler: (DurationValue) -> Unit) {
    super.subscribeOnChange(lifetime, handler)
    unit.advise(lifetime) { handler(current) }
  }
}

/** A whole number with the [suffix] that names its unit. */
class ConnectionConfigIntProperty(name: String, defaultValue: String, val suffix: String) : ConnectionConfigProperty<String>(name, defaultValue) {
  override val current: String get() = value.value
}

object ConnectionPropertyFactory {
  /** A duration setting, empty by default, that calls [onChange] with each value it gets. */
  fun createDurationProperty(lifetime: Lifetime, name: String, defaultUnit: DurationUnit = DurationUnit.MILLISECONDS,
                             onChange: (DurationValue) -> Unit): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, "", defaultUnit).also { it.subscribeOnChange(lifetime, onChange) }

  /** A duration setting of the transport, its default the option's. */
  fun createDurationProperty(lifetime: Lifetime, option: TransportSettings.DurationOption,
                             onChange: (DurationValue) -> Unit): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(option.name, option.defaultValue.inWholeMilliseconds.toString(), DurationUnit.MILLISECONDS)
      .also { it.subscribeOnChange(lifetime, onChange) }
}
