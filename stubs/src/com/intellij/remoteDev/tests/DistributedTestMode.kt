// Stand-in for the IDE platform's distributed test mode: no such tests run against this host.
package com.intellij.remoteDev.tests

import com.intellij.openapi.application.Application

@Suppress("UNUSED_PARAMETER")
fun isDistributedTestMode(application: Application): Boolean = false
