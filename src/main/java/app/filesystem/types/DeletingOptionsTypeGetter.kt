/*
 * Yields the KType for DeletingOptions when invoked as a no-argument function.
 */
package app.filesystem.types

import expo.modules.filesystem.legacy.DeletingOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DeletingOptionsTypeGetter : () -> KType {
  override fun invoke(): KType = typeOf<DeletingOptions>()
}
