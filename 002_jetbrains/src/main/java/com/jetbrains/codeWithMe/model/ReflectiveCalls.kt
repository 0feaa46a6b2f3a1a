package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Calls methods picked by number; the table of those methods is hidden like the strings and blank here, so none resolves. */
object ReflectiveCalls {
  private val methods: Map<Long, Method> = emptyMap()

  fun packArguments(vararg args: Any?): Array<Any?> = arrayOf(*args)

  fun resolveMethod(id: Long, key: Long): Method = methods[id] ?: throw NoSuchMethodException("method #$id")
}
