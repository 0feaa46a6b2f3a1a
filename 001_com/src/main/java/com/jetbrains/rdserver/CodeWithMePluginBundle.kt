package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

/** The host plug-in's messages; their texts are not in these sources, so a message is its key. */
object CodeWithMePluginBundle {
  fun message(key: String, vararg params: Any?): String = key
}

/** The split host's messages; their texts are not in these sources, so a message is its key. */
object SplitBackendBundle {
  fun message(key: String, vararg params: Any?): String = key
}

/** This text in [attributes], for a rich-text control. */
fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes)
