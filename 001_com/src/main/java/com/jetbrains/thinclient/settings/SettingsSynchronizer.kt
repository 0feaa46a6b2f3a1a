package com.jetbrains.thinclient.settings

/** Holds the flag that the UI actions read: while it is set they show the opposite of the new-UI state. */
object SettingsSynchronizer {
  @Volatile
  var invert: Boolean = false

  fun shouldInvert(): Boolean = invert
}
