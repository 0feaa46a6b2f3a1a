// Stand-in for the IDE platform's marker of strings that need no translation.
package com.intellij.openapi.util

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
annotation class NlsSafe
