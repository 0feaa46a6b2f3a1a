// Stand-in for the IDE platform's bridges between lifetimes and disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable that is disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = Disposer.newDisposable().also { disposable -> onTermination { Disposer.dispose(disposable) } }

/** A lifetime that ends when this disposable is disposed through the Disposer. */
fun Disposable.createLifetime(): Lifetime = LifetimeDefinition().also { definition ->
  Disposer.register(this, object : Disposable {
    override fun dispose() = definition.terminate()
  })
}
