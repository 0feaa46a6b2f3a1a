// Stand-in for the IDE platform's command-line pieces: a command's result, the processor of an
// external command line, the lifecycle topic, and the lookup of a starter's command name.
package com.intellij.ide

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK: CliResult = CliResult(0, null)
  }
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult =
    CommandLineProcessorResult(CompletableDeferred(CliResult.OK))
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}

  companion object {
    @JvmField
    val TOPIC: Topic<AppLifecycleListener> = Topic(AppLifecycleListener::class.java)
  }
}

fun getCommandNameFromExtension(starter: ApplicationStarter): String? = PluginManager.starterId(starter.javaClass)
