// Stand-in for the IDE platform's AppMode: the host decides at start whether it runs as a remote-development host.
package com.intellij.idea

object AppMode {
  @JvmStatic
  fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean("idea.remote.dev.host")
}
