// Stand-in for the IDE platform's icons: every icon is blank.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private object BlankIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  /**
   * Each icon is 0 by 0 pixels here, unlike the platform's icons, which have a real size.
   */
  override fun getIconWidth(): Int = 0
  override fun getIconHeight(): Int = 0
}

object AllIcons {
  object Actions {
    @JvmField
    val EnableNewUiSelected: Icon = BlankIcon
  }

  object General {
    @JvmField
    val BalloonError: Icon = BlankIcon

    @JvmField
    val BalloonInformation: Icon = BlankIcon

    @JvmField
    val InspectionsOK: Icon = BlankIcon
  }
}
