/*
 * Yields the KType for RelocatingOptions when invoked as a no-argument function.
 */
package app.filesystem.types

import expo.modules.filesystem.legacy.RelocatingOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RelocatingOptionsTypeGetterB : () -> KType {
  override fun invoke(): KType = typeOf<RelocatingOptions>()
}
