// Stand-in for the IDE platform's UI settings.
package com.intellij.ide.ui

class UISettings {
  fun fireUISettingsChanged() {}

  companion object {
    private val instance = UISettings()

    @JvmStatic
    fun getInstance(): UISettings = instance
  }
}
