// Stand-in for the IDE platform's disposables: disposing a parent disposes what is registered under it first.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
