// Stand-in for the IDE platform's starters: what a command line names runs premain, then start.
package com.intellij.openapi.application

interface ApplicationStarter {
  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
