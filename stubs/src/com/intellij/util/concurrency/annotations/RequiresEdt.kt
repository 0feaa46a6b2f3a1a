// Stand-in for the IDE platform's threading annotation.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
