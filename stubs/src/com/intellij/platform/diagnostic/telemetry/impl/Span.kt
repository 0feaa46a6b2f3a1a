// Stand-in for the IDE platform's tracing: a span just runs its block here.
package com.intellij.platform.diagnostic.telemetry.impl

inline fun <T> span(name: String, action: () -> T): T = action()
