// Stand-in for the IDE platform's launcher: loads the plug-in descriptors, then runs the starter that
// the first argument names (with all the arguments, as the IDE hands them), or else its own
// IdeStarter, which opens the project at the given path. A starter that fails ends the run with 1.
package com.intellij.idea

import com.intellij.ide.findStarter
import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val arguments = args.toList()
  try {
    PluginManager.loadPlugins()
    val starter = arguments.firstOrNull()?.let { findStarter(it) } ?: IdeStarter()
    Logger.getInstance("Main").info("Starting ${starter.javaClass.name} with $arguments")
    starter.premain(arguments)
    if (starter is ModernApplicationStarter) runBlocking { starter.start(arguments) } else starter.main(arguments)
  }
  catch (t: Throwable) {
    Logger.getInstance("Main").error("The start failed: $t", t)
    exitProcess(1)
  }
  exitProcess(0)
}
