package com.jetbrains.thinclient.settings

/** Holds the flag that the UI actions read: while it is set they invert their visibility. */
object SettingsSynchronizer {
  @Volatile
  var invert: Boolean = false

  fun shouldInvert(): Boolean = invert
}
