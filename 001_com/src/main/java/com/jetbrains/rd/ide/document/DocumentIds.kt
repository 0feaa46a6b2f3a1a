package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentId

/** The host numbers the documents of its own files from 1 up. */
fun RdDocumentId.isLocalFile(): Boolean = id > 0
