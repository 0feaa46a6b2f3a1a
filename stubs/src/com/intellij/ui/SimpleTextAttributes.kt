// Stand-in for the IDE platform's text attributes: a style and a colour.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

class SimpleTextAttributes(val style: Int, val foreground: Color?) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(Font.PLAIN, Color.GRAY)
  }
}
