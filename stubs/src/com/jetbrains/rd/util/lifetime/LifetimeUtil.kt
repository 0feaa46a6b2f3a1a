// Small working replacement for the rd framework's lifetime helpers (see Lifetime.kt).
package com.jetbrains.rd.util.lifetime

/** A lifetime that ends as soon as this one or [other] ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { intersection -> other.onTermination { intersection.terminate() } }
