// Stand-in for the IDE platform's in-place refactoring: keeps whether it shows balloons without a screen.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  @Volatile
  var showBalloonInHeadlessMode: Boolean = false
    private set

  @JvmStatic
  fun setShowBalloonInHeadlessMode(value: Boolean) {
    showBalloonInHeadlessMode = value
  }
}
