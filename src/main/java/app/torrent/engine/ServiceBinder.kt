/*
 * Binder that gives bound clients the TorrentEngineService instance it was constructed with.
 */
package app.torrent.engine

import android.os.Binder
import expo.modules.torrentengine.TorrentEngineService

class ServiceBinder(
  private val service: TorrentEngineService,
) : Binder() {
  fun getService(): TorrentEngineService = service
}
