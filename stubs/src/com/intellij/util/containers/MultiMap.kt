// Stand-in for the IDE platform's map of keys to collections of values.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { mutableListOf() } += value
  }

  fun get(key: K): Collection<V> = map[key].orEmpty()

  /** Removes one value of [key], and the key with its last value. */
  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    return values.remove(value).also { if (values.isEmpty()) map.remove(key) }
  }

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries
}
