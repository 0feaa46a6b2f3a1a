// Stand-in for the IDE platform's documents and text editors.
package com.intellij.openapi.editor

class Document

interface Editor {
  val document: Document
}
