// Stand-in for the IDE platform's registry: a key's value comes from the system property of that name.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue

  /** The key's number, kept within [min]..[max]. */
  @JvmStatic
  fun intValue(key: String, defaultValue: Int, min: Int, max: Int): Int = (System.getProperty(key)?.toIntOrNull() ?: defaultValue).coerceIn(min, max)
}
