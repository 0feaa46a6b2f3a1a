// Stand-in for the IDE platform's coroutine helpers: the event-dispatch thread as a dispatcher, and modality states.
package com.intellij.openapi.application

import com.intellij.util.application
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = application.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

class ModalityState private constructor() {
  companion object {
    private val any = ModalityState()

    @JvmStatic
    fun any(): ModalityState = any
  }
}

/** One event-dispatch thread has no modal states here, so a modality adds nothing to a context. */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

object PathManager {
  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  @JvmStatic
  fun getConfigDir(): java.nio.file.Path = java.nio.file.Path.of(System.getProperty("idea.config.path") ?: "${getHomePath()}/config")
}
