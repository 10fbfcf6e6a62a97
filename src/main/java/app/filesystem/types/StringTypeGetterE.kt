/*
 * Yields the KType for non-null String when invoked as a function.
 */
package app.filesystem.types

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeGetterE : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
