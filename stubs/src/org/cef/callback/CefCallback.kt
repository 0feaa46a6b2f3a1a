// Stand-in for the embedded browser's callbacks: going on with a request or cancelling it, and answering a query.
package org.cef.callback

interface CefCallback {
  @Suppress("FunctionName")
  fun Continue()

  fun cancel()
}

interface CefQueryCallback {
  fun success(response: String)

  fun failure(errorCode: Int, errorMessage: String?)
}
