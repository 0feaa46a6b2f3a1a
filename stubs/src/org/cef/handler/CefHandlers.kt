// Stand-in for the embedded browser's handlers: of queries from a page's JavaScript, of resource
// requests, and the load error codes.
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

interface CefMessageRouterHandler {
  fun onQuery(browser: CefBrowser, frame: CefFrame?, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean

  fun onQueryCanceled(browser: CefBrowser, frame: CefFrame?, queryId: Long)
}

interface CefResourceHandler {
  fun processRequest(request: CefRequest, callback: CefCallback): Boolean

  fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef)

  fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean

  fun cancel()
}

interface CefLoadHandler {
  /**
   * Only three codes are defined in this stub, so findByCode gives null for codes such as -6,
   * which JCEF's enum names.
   */
  enum class ErrorCode(val code: Int) {
    ERR_NONE(0), ERR_FAILED(-2), ERR_ABORTED(-3);

    companion object {
      @JvmStatic
      fun findByCode(code: Int): ErrorCode? = entries.firstOrNull { it.code == code }
    }
  }
}
