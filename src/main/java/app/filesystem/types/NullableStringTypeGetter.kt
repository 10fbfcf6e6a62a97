/*
 * Yields the KType for nullable String when invoked as a function.
 */
package app.filesystem.types

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringTypeGetter : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
