// Small working replacement for the rd framework's reactive values: a source tells its handlers of
// each change while their lifetimes live; a property tells a new handler its value at once, a list
// tells it of every element it holds.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Hears this source's values on [scheduler]. */
  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) = advise(lifetime) { value -> scheduler.queue { handler(value) } }
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val entry: (T) -> Unit = { handler(it) }
    if (lifetime.onTerminationIfAlive { handlers.remove(entry) }) handlers += entry
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(value: T) {
    this.value = value
  }
}

open class Property<T>(value: T) : IProperty<T> {
  private val changes = Signal<T>()

  @Volatile
  override var value: T = value
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.isAlive) handler(value)
  }
}

/** A property that may have no value yet; handlers hear of values only. */
interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(value: T)
}

class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  private val property = Property(initial)

  override val valueOrNull: T? get() = property.value

  override fun set(value: T) = property.set(value)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.adviseNotNull(lifetime, handler)
}

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) = advise(lifetime) { if (it != null) handler(it) }

/** Sets [target] to each value of this source, transformed. */
fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, transform: (T) -> R) = advise(lifetime) { target.set(transform(it)) }

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = flowInto(lifetime, target) { it }

/** Calls [handler] each time this becomes [expected], with a lifetime that ends when it changes again or [lifetime] ends. */
private fun IPropertyView<Boolean>.whenValue(lifetime: Lifetime, expected: Boolean, handler: (Lifetime) -> Unit) {
  var current: LifetimeDefinition? = null
  advise(lifetime) { value ->
    if (value == expected) {
      if (current == null) current = lifetime.createNested().also(handler)
    }
    else {
      current?.terminate()
      current = null
    }
  }
}

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) = whenValue(lifetime, true, handler)

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, handler: (Lifetime) -> Unit) = whenValue(lifetime, false, handler)

interface IViewableList<V : Any> : List<V>, ISource<IViewableList.Event<V>> {
  sealed class Event<V>(val index: Int) {
    class Add<V>(index: Int, val newValue: V) : Event<V>(index)
    class Remove<V>(index: Int, val oldValue: V) : Event<V>(index)
  }
}

class ViewableList<V : Any> : AbstractMutableList<V>(), IViewableList<V> {
  private val storage = ArrayList<V>()
  private val changes = Signal<IViewableList.Event<V>>()

  override val size: Int get() = storage.size

  override fun get(index: Int): V = storage[index]

  override fun add(index: Int, element: V) {
    storage.add(index, element)
    changes.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): V = storage.removeAt(index).also { changes.fire(IViewableList.Event.Remove(index, it)) }

  /**
   * Replacing an element here fires a Remove event and then an Add event at the same index, unlike
   * rd's ViewableList, which fires a single Update event.
   */
  override fun set(index: Int, element: V): V = removeAt(index).also { add(index, element) }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<V>) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.isAlive) storage.forEachIndexed { index, element -> handler(IViewableList.Event.Add(index, element)) }
  }
}

/** A map that tells each viewer of every entry, with a lifetime that ends when the entry is removed or replaced. */
class ViewableMap<K : Any, V : Any> {
  private val entries = LinkedHashMap<K, Pair<V, LifetimeDefinition>>()
  private val viewers = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, K, V) -> Unit>>()

  operator fun get(key: K): V? = synchronized(entries) { entries[key]?.first }

  operator fun set(key: K, value: V) {
    val entryLifetime = LifetimeDefinition()
    synchronized(entries) { entries.put(key, value to entryLifetime) }?.second?.terminate()
    viewers.forEach { (lifetime, viewer) -> show(lifetime, viewer, key, value, entryLifetime) }
  }

  fun remove(key: K): V? = synchronized(entries) { entries.remove(key) }?.let { (value, entryLifetime) -> entryLifetime.terminate(); value }

  fun view(lifetime: Lifetime, viewer: (Lifetime, K, V) -> Unit) {
    val viewerEntry = lifetime to viewer
    if (!lifetime.onTerminationIfAlive { viewers.remove(viewerEntry) }) return
    viewers += viewerEntry
    synchronized(entries) { entries.toList() }.forEach { (key, entry) -> show(lifetime, viewer, key, entry.first, entry.second) }
  }

  private fun show(lifetime: Lifetime, viewer: (Lifetime, K, V) -> Unit, key: K, value: V, entryLifetime: Lifetime) =
    viewer(lifetime.intersect(entryLifetime), key, value)
}
