// Stand-in for expo-modules-core's Promise (Expo's module host cannot run here): how a module
// settles an asynchronous call. The host that calls the module supplies the implementation.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun resolve(result: Map<String, Any?>) = resolve(result as Any?)

  fun resolve(result: Collection<Any?>) = resolve(result as Any?)

  fun reject(code: String, message: String?, cause: Throwable?)

  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
