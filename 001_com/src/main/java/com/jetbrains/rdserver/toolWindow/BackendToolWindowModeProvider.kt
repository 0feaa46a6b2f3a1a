/*
 * Declares a provider that decides how a tool window appears to a client session; the static
 * helper fetches the application's provider service and delegates to it.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service

/** How a client session can see a host's tool window. */
data class BackendToolWindowMode(val isUnsupported: Boolean)

interface BackendToolWindowModeProvider {
  fun getMode(toolWindowId: String, session: ClientProjectSession): BackendToolWindowMode

  companion object {
    fun getBackendToolWindowMode(toolWindowId: String, session: ClientProjectSession): BackendToolWindowMode =
      service<BackendToolWindowModeProvider>().getMode(toolWindowId, session)
  }
}
