// Stand-in for the reactive protocol library: lifetimes, signals, properties and viewable collections.
package com.jetbrains.rd.util.reactive

/**
 * This class can be terminated itself; in rd, termination goes through a LifetimeDefinition.
 */
class Lifetime {
  private val actions = mutableListOf<() -> Unit>()
  private var alive = true

  fun onTermination(action: () -> Unit) = if (alive) actions += action else action()

  fun createNested() = Lifetime().also { nested -> onTermination { nested.terminate() } }

  fun terminate() {
    if (!alive) return
    alive = false
    actions.asReversed().forEach { it() }
  }
}

open class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  open fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

class Property<T>(value: T) : Signal<T>() {
  var value = value
    set(newValue) {
      if (newValue == field) return
      field = newValue
      fire(newValue)
    }

  fun set(newValue: T) { value = newValue }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handler(value)
    super.advise(lifetime, handler)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : Map<K, V> by map {
  private val changes = Signal<Pair<K, V?>>()

  operator fun set(key: K, value: V) {
    map[key] = value
    changes.fire(key to value)
  }

  fun remove(key: K) = map.remove(key).also { changes.fire(key to null) }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, Lifetime>()
    val put = { key: K, value: V? ->
      entryLifetimes.remove(key)?.terminate()
      if (value != null) handler(lifetime.createNested().also { entryLifetimes[key] = it }, key, value)
    }
    map.forEach(put)
    changes.advise(lifetime) { (key, value) -> put(key, value) }
  }
}

class ViewableList<T : Any>(private val list: MutableList<T> = mutableListOf()) : List<T> by list {
  private val changes = Signal<Pair<Int, T?>>()

  fun add(value: T) {
    list += value
    changes.fire(list.lastIndex to value)
  }

  fun remove(value: T) {
    val index = list.indexOf(value)
    if (index < 0) return
    list.removeAt(index)
    changes.fire(index to null)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val itemLifetimes = mutableListOf<Lifetime>()
    val put = { index: Int, value: T? ->
      if (value == null) itemLifetimes.removeAt(index).terminate()
      else handler(lifetime.createNested().also { itemLifetimes.add(index, it) }, index, value)
    }
    list.forEachIndexed(put)
    changes.advise(lifetime) { (index, value) -> put(index, value) }
  }
}
