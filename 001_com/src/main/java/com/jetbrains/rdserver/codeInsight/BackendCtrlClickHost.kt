package com.jetbrains.rdserver.codeInsight

/** Holds the flag that [toBackendValue] reads; whoever hosts the ctrl-click settings sets it. */
object BackendCtrlClickHost {
  @Volatile
  var flag: Boolean = false

  fun isFlagSet(): Boolean = flag
}
