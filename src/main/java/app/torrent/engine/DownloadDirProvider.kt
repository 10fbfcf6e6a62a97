/*
 * Builds the torrent download directory path under the app's internal files directory, passing it
 * to PersistenceFiles.ensureDirectory first.
 */
package app.torrent.engine

import android.content.Context
import app.torrent.engine2.PersistenceFiles
import java.io.File

object DownloadDirProvider {
  fun getDownloadDirectory(ctx: Context): String =
    File(ctx.filesDir, "torrent-downloads")
      .also { PersistenceFiles.ensureDirectory(it) }
      .absolutePath
}
