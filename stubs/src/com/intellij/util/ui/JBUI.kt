// Stand-in for the IDE platform's UI theme: the colours that the plug-in asks for.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      @JvmStatic
      fun warningBackgroundColor(): Color = Color(0xF5, 0xE6, 0xE7)
    }
  }
}
