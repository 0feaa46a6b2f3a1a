package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback

/** The router cancelled a query, with the reason in its message. */
internal class OurCancellationException(message: String) : Exception(message)

/** Answers a query of [browser] once its handler does: with the response, a failure, or a cancellation. */
internal class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  private val result = CompletableFuture<RdCefQueryResponse>()

  override fun success(response: String) {
    result.complete(RdCefQuerySuccess(response))
  }

  override fun failure(errorCode: Int, errorMessage: String?) {
    result.complete(RdCefQueryFailure(errorCode, errorMessage))
  }

  fun cancel(message: String) {
    result.completeExceptionally(OurCancellationException(message))
  }

  suspend fun await(): RdCefQueryResponse = result.await()
}

/** The frame that the protocol describes. */
internal fun RdCefFrame.fromModel(): CefFrame = let { model ->
  object : CefFrame {
    override val identifier: String = model.identifier
    override val name: String? = model.name
    override val url: String? = model.url
  }
}
