/*
 * Copies a session's torrents from the native SWIG vector into TorrentHandle wrappers. Any
 * Throwable is logged and yields an empty list, indistinguishable from no torrents.
 */
package app.torrent.engine

import android.util.Log
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentHandle

internal fun SessionManager.toTorrentHandles(): List<TorrentHandle> =
  try {
    val vec = swig().get_torrents()
    ArrayList<TorrentHandle>(vec.size).apply {
      for (i in 0 until vec.size) {
        add(TorrentHandle(vec.get(i)))
      }
    }
  } catch (t: Throwable) {
    Log.w("TorrentEngine/Session", "torrents() failed: ${t.message}")
    emptyList()
  }
