// Stand-in for the IDE platform's HTML builder: text is escaped, links and line breaks are tags.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  fun append(text: String): HtmlBuilder = also { html.append(escape(text)) }

  fun br(): HtmlBuilder = also { html.append("<br/>") }

  fun appendLink(target: String, text: String): HtmlBuilder = also { html.append("<a href=\"${escape(target)}\">${escape(text)}</a>") }

  override fun toString(): String = html.toString()
}
