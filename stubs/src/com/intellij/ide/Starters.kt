// Stand-in for the IDE platform's lookup of the starter that a command names.
package com.intellij.ide

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.application.ApplicationStarter

/** The starter registered for [key]; making it throws what its class throws when it loads. */
fun findStarter(key: String): ApplicationStarter? = PluginManager.starterClass(key)?.getDeclaredConstructor()?.newInstance() as ApplicationStarter?
