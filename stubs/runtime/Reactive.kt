// Stand-in for the client library's reactive runtime.
package runtime.reactive

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.Lifetimed
import libraries.coroutines.extra.nested

interface Property<out T> {
  val value: T

  /** Calls [body] with the current value, then with each new one until [lifetime] ends. */
  fun forEach(lifetime: Lifetime, body: (T) -> Unit)
}

interface MutableProperty<T> : Property<T> {
  override var value: T
}

interface VMCtx : Lifetimed {
  fun handleFailure(error: Throwable)
  fun showLoader(lifetime: Lifetime)
}

private class PropertyImpl<T>(initial: T) : MutableProperty<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      listeners.forEach { it(value) }
    }

  override fun forEach(lifetime: Lifetime, body: (T) -> Unit) {
    listeners += body
    lifetime.add { listeners -= body }
    body(value)
  }
}

fun <T> mutableProperty(value: T): MutableProperty<T> = PropertyImpl(value)

class XTrackable(private val track: (Property<*>) -> Unit) {
  fun <T> getLive(property: Property<T>): T = property.value.also { track(property) }
}

/** A property computed by [body], recomputed when any property that it read with getLive changes. */
fun <T> Lifetimed.derived(body: XTrackable.() -> T): Property<T> {
  val tracked = HashSet<Property<*>>()
  var result: MutableProperty<T>? = null
  lateinit var scope: XTrackable
  scope = XTrackable { property ->
    if (tracked.add(property)) property.forEach(lifetime) { result?.value = scope.body() }
  }
  return mutableProperty(scope.body()).also { result = it }
}

fun <T> Lifetimed.load(property: Property<T>, body: (T) -> Unit) = property.forEach(lifetime, body)

suspend fun <T> Property<T>.awaitFirst(lifetime: Lifetime, predicate: (T) -> Boolean): T {
  val waiting = lifetime.nested()
  val found = CompletableDeferred<T>()
  try {
    forEach(waiting) { if (predicate(it)) found.complete(it) }
    return found.await()
  }
  finally {
    waiting.terminate()
  }
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: Lifetime? = null

  /** Ends the lifetime that it gave before and gives a new one. */
  fun next(): Lifetime {
    current?.terminate()
    return parent.nested().also { current = it }
  }
}
