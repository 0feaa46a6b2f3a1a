package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdCall

/** A frame of an embedded browser, as the protocol carries it. */
data class RdCefFrame(val identifier: String, val name: String?, val url: String?)

/** A query that a page's JavaScript sends through the message router. */
data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

/** What a query gets back: its answer, or a failure. */
sealed class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

data class RdCefHeader(val name: String, val value: String)

data class RdCefRequest(val url: String, val method: String, val headers: List<RdCefHeader>, val postData: ByteArray?)

data class RdCefResourceRequest(val request: RdCefRequest, val frame: RdCefFrame?)

/** A resource's response; its body comes a chunk at a time, of at most the size asked for. */
data class RdCefResponse(
  val status: Int,
  val errorCode: Int,
  val statusText: String?,
  val mimeType: String?,
  val headers: List<RdCefHeader>,
  val length: Int,
  val redirectUrl: String?,
) {
  val nextDataChunk: RdCall<Int, ByteArray> = RdCall()
}

/** An embedded browser of the client whose resources the host serves. */
class RdCefBrowser {
  val resourceRequest: RdCall<RdCefResourceRequest, RdCefResponse> = RdCall()
}
