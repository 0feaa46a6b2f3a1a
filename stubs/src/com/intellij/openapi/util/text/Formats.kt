// Stand-in for the IDE platform's text formats.
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  @JvmStatic
  fun formatDuration(duration: Duration): String = "${duration.toMillis()} ms"
}
