// Stand-in for the IDE platform's lifetimes of its components: the application's lives as long as the process.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val applicationLifetime = LifetimeDefinition()

@Suppress("UnusedReceiverParameter")
val Application.lifetime: Lifetime get() = applicationLifetime
