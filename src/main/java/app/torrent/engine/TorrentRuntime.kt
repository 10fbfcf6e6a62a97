package app.torrent.engine

import android.content.Context

/**
 * Holds the one TorrentEngine of the process.
 */
object TorrentRuntime {
  @Volatile
  private var engine: TorrentEngine? = null

  fun getInstance(context: Context): TorrentEngine =
    engine ?: synchronized(this) {
      engine ?: TorrentEngine(context.applicationContext).also { engine = it }
    }
}
