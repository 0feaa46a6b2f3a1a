// Stand-in for the IDE platform's disposer: keeps the tree of disposables and disposes a subtree, children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { mutableListOf() } += child }
  }

  fun dispose(disposable: Disposable) {
    val registered = synchronized(children) { children.remove(disposable).orEmpty() }
    registered.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
