// Stand-in for expo-modules-core's CodedException (Expo's module host cannot run here): an
// exception with a code that reaches JavaScript when a promise is rejected with it.
package expo.modules.kotlin.exception

open class CodedException(
  code: String?,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause) {
  /** Without a code, the code is made from the class name: FileExistsException → ERR_FILE_EXISTS. */
  constructor(message: String?, cause: Throwable?) : this(null, message, cause)

  val code: String =
    code ?: ("ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase())
}
