package com.jetbrains.rdserver.ui

import com.intellij.util.ui.EdtInvocationManager

/** The host's event-dispatch helper. */
class RdServerEdtInvocationManager : EdtInvocationManager()
