/*
 * Yields the KType for FileSystemUploadOptions when invoked as a no-argument function.
 */
package app.filesystem.types

import expo.modules.filesystem.legacy.FileSystemUploadOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FileSystemUploadOptionsTypeGetter : () -> KType {
  override fun invoke(): KType = typeOf<FileSystemUploadOptions>()
}
