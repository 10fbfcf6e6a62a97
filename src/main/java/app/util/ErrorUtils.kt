/*
 * fail always throws IllegalStateException with the given message or a fixed default text.
 */
package app.util

import java.util.concurrent.ConcurrentHashMap

abstract class ErrorUtils {
  companion object {
    private val cache = ConcurrentHashMap<Any, Any>()

    @JvmStatic
    fun fail(message: String = "should not be called"): Nothing = error(message)
  }
}
