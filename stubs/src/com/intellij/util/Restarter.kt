// Stand-in for the IDE platform's restarter and URI helpers.
package com.intellij.util

import java.net.URI

object Restarter {
  @Volatile
  var mainAppArgs: List<String> = emptyList()
    private set

  /** The arguments that a restart hands the IDE again. */
  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}

/** The `name=value` pairs of this URI's fragment, joined by `&`. */
val URI.fragmentParameters: Map<String, String>
  get() = rawFragment.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
  }

fun URI.withFragment(fragment: String?): URI = URI(scheme, schemeSpecificPart, fragment)
