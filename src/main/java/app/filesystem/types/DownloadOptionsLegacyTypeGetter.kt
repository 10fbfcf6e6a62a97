/*
 * Yields the KType for DownloadOptionsLegacy when invoked as a no-argument function.
 */
package app.filesystem.types

import expo.modules.filesystem.legacy.DownloadOptionsLegacy
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DownloadOptionsLegacyTypeGetter : () -> KType {
  override fun invoke(): KType = typeOf<DownloadOptionsLegacy>()
}
