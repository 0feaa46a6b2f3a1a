// Stand-in for the embedded browser's requests and responses; a response takes its fields both as
// properties and through the setters that the browser's Java API has.
package org.cef.network

import org.cef.handler.CefLoadHandler

class CefPostDataElement(val bytes: ByteArray)

class CefPostData(val elements: List<CefPostDataElement>)

class CefRequest(val url: String, val method: String, private val headers: Map<String, String>, val postData: CefPostData?) {
  fun getHeaderMap(headerMap: MutableMap<String, String>) = headerMap.putAll(headers)
}

class CefResponse {
  var error: CefLoadHandler.ErrorCode? = null
  @set:JvmName("assignStatus")
  var status: Int = 0
  var statusText: String? = null
  @set:JvmName("assignMimeType")
  var mimeType: String? = null
  var headerMap: Map<String, String> = emptyMap()

  fun setStatus(status: Int) {
    this.status = status
  }

  fun setMimeType(mimeType: String?) {
    this.mimeType = mimeType
  }

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headerMap) headerMap = headerMap + (name to value)
  }
}
