// Small working replacement for the rd framework's printing of models: a model prints as its text.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
