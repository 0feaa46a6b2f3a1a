// Stand-in for the IDE platform's persistent state objects: each stored property knows its name and default.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private val properties = mutableListOf<StoredProperty<Any?>>()

  @Suppress("FunctionName")
  fun __getProperties(): List<StoredProperty<Any?>> = properties

  @Suppress("UNCHECKED_CAST")
  protected fun <T> property(defaultValue: T): StoredProperty<T> = StoredProperty(defaultValue).also { properties += it as StoredProperty<Any?> }
}

class StoredProperty<T> internal constructor(private val defaultValue: T) : ReadWriteProperty<BaseState, T> {
  var name: String? = null
    private set
  private var value: T = defaultValue

  operator fun provideDelegate(thisRef: BaseState, property: KProperty<*>): StoredProperty<T> = also { name = property.name }

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }

  /** A nested state is at its default when all its properties are. */
  fun isEqualToDefault(): Boolean = (value as? BaseState)?.__getProperties()?.all { it.isEqualToDefault() } ?: (value == defaultValue)
}
