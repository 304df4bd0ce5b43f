// Stand-in for the client library's logging: writes to standard error.
package libraries.klogging

import kotlin.reflect.KClass

object KLoggers {
  fun logger(owner: Any) = KLogger((owner as? KClass<*>)?.qualifiedName ?: owner.javaClass.name)
}

class KLogger(private val name: String) {
  fun info(message: String, error: Throwable) = System.err.println("INFO $name: $message $error")

  fun error(error: Throwable) = System.err.println("ERROR $name: $error")
}
