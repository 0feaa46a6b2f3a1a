// Stand-in for the embedded browser's browsers, frames and message router: the host has no browser
// here, so these are only the types that the plug-in's router and handlers work with.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

interface CefBrowser {
  val identifier: Int
}

interface CefFrame {
  val identifier: String
  val name: String?
  val url: String?
}

abstract class CefMessageRouter(val config: CefMessageRouterConfig?) {
  /** The names of the JavaScript functions that send and cancel queries. */
  class CefMessageRouterConfig(val jsQueryFunction: String, val jsCancelFunction: String)

  abstract fun dispose()

  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean

  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean

  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)
}
