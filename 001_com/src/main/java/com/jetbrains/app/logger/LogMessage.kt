/*
 * Immutable log record holding tags, level, optional message and cause; outside this module it can
 * only be built untagged.
 */
package com.jetbrains.app.logger

/**
 * Makes the generated copy() internal like the primary constructor, so copy cannot be used to set
 * tags from outside the module.
 */
@ConsistentCopyVisibility
data class LogMessage internal constructor(
  val tags: List<String>,
  val level: Level,
  val message: String?,
  val cause: Throwable?,
) {

  /**
   * Public constructor that always starts with an empty tag list.
   */
  constructor(level: Level, message: String?, cause: Throwable?) : this(emptyList(),
                                                                        level,
                                                                        message,
                                                                        cause)
}
