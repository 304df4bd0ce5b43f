// Stand-in for the client library's lifetimes: a coroutine scope whose Job ends it.
package libraries.coroutines.extra

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

interface Lifetimed {
  val lifetime: Lifetime
}

class Lifetime(parent: Job? = null) : CoroutineScope, Lifetimed {
  override val coroutineContext = SupervisorJob(parent) + Dispatchers.Default
  override val lifetime: Lifetime get() = this

  fun terminate() = coroutineContext.job.cancel()

  /** Runs [action] when this lifetime ends, at once if it has ended. */
  fun add(action: () -> Unit) {
    coroutineContext.job.invokeOnCompletion { action() }
  }
}

fun Lifetime.nested(): Lifetime = Lifetime(coroutineContext.job)
