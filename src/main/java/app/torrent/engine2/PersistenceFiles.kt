/*
 * Holds small file helpers used by the settings store and the state index. A failed directory
 * creation or an IOException is logged or turned into null rather than passed to the caller.
 */
package app.torrent.engine2

import android.util.Log
import java.io.File
import java.io.IOException

internal object PersistenceFiles {
  private const val TAG = "TorrentEngine/Persistence"

  internal fun ensureDirectory(dir: File) {
    if (!dir.exists() && !dir.mkdirs()) {
      Log.w(TAG, "Failed to create directory: ${dir.absolutePath}")
    }
  }

  internal fun readFileOrNull(file: File): ByteArray? =
    try {
      if (file.exists()) file.readBytes() else null
    } catch (_: IOException) {
      null
    }

  internal fun writeFileAtomically(
    file: File,
    bytes: ByteArray,
  ) {
    // The temporary file sits beside the target, so the rename stays within one directory.
    val tmp = File(file.parentFile, "${file.name}.tmp")
    try {
      tmp.writeBytes(bytes)
      // If renaming the temporary file onto the target fails, the target is written in place and
      // the temporary file is deleted.
      if (!tmp.renameTo(file)) {
        file.writeBytes(bytes)
        tmp.delete()
      }
    } catch (error: IOException) {
      Log.w(TAG, "Failed to write ${file.absolutePath}: ${error.message}")
    }
  }
}
