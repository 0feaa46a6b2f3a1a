package com.jetbrains.thinclient.cef

import com.jetbrains.rd.ide.model.RdCefHeader
import com.jetbrains.rd.ide.model.RdCefRequest
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.network.CefRequest

/** The request as the protocol carries it to the host. */
internal fun CefRequest.toModel(): RdCefRequest {
  val headers = HashMap<String, String>().also { getHeaderMap(it) }
  return RdCefRequest(url, method, headers.map { (name, value) -> RdCefHeader(name, value) }, postData.asByteArray())
}
