// Stand-in for the IDE platform's registry: a key's value comes from the system property of that name.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
