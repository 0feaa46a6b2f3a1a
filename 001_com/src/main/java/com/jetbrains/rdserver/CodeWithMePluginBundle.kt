package com.jetbrains.rdserver

/** The host plug-in's messages; their texts are not in these sources, so a message is its key. */
object CodeWithMePluginBundle {
  fun message(key: String, vararg params: Any?): String = key
}
