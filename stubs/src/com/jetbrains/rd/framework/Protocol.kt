// Small working replacement for the rd framework's protocol parts: a model is bound to the protocol
// that carries it, task results, and calls to the other side. No protocol is set up in these
// sources, so a model stays unbound and a call stays pending until its lifetime ends.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

interface IProtocol {
  val scheduler: IScheduler
}

abstract class RdBindableBase {
  @Volatile
  var protocol: IProtocol? = null
}

val RdBindableBase.protocolOrThrow: IProtocol get() = protocol ?: throw IllegalStateException("$this is not bound to a protocol")

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
  class Cancelled<out T> : RdTaskResult<T>()
  class Fault<out T>(val error: Throwable) : RdTaskResult<T>()
}

/** A call whose answer comes from the other side of the protocol. */
class RdCall<TReq, TRes> : RdBindableBase() {
  fun startAndAdviseOn(lifetime: Lifetime, scheduler: IScheduler, request: TReq, onResult: (RdTaskResult<TRes>) -> Unit) {
    lifetime.onTermination { scheduler.queue { onResult(RdTaskResult.Cancelled()) } }
  }

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes = suspendCancellableCoroutine { continuation ->
    lifetime.onTermination { continuation.cancel(CancellationException("$lifetime ended")) }
  }
}
