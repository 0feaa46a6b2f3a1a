/*
 * Lets the IDE run as an unattended remote-development host by wrapping another application
 * starter. Each entry point drops the first argument (this starter's own command) and the
 * remote-dev options, then picks a delegate from the first remaining argument. The delegate is
 * looked up again on every call, so no state is shared between calls.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.ports.HostPortDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  open val defaultPort: HostPort = HostPortDefaults.UNATTENDED_HOST

  /**
   * For ["cmd", "foo", "x"], "cmd" is dropped before stripping, so "foo" becomes the delegate's
   * command name, unless the stripping removes it.
   */
  private fun getCleanedArguments(args: List<String>): List<String> {
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }

  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    val originalCommandName = args.getOrNull(0)
    if (originalCommandName != null) {
      val starter = findStarter(originalCommandName)
      if (starter != null) {
        return starter
      }
    }

    // An empty list, or a command with no registered starter, falls back to the standard IDE
    // starter.
    return IdeStarter()
  }

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  // Hook for subclasses, called before the delegate starter is started
  open suspend fun beforeDelegatingInStart(args: List<String>) {
  }

  override suspend fun start(args: List<String>) {
    // Host setup sees the arguments after the command name, before the remote-dev options are
    // stripped.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArguments = getCleanedArguments(args)

    beforeDelegatingInStart(cleanedArguments)

    val delegateStarter = getDelegateStarter(cleanedArguments)
    // Modern starters run in the current coroutine context; older ones get main run in a context
    // chosen from requiredModality.
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArguments)
      return
    }

    val requiredContext = when (delegateStarter.requiredModality) {
      // NOT_IN_EDT keeps the caller's context; ANY_MODALITY runs on the EDT with any modality; all
      // other values run on the plain EDT.
      ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
      ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
      else -> Dispatchers.EDT
    }

    withContext(requiredContext) {
      delegateStarter.main(cleanedArguments)
    }
  }

  override val isHeadless: Boolean = false

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArguments = getCleanedArguments(args)
    return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
  }
}
