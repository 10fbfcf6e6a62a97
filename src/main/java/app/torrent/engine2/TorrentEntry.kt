/*
 * Holds one torrent's persisted record, which TorrentStateIndex keys by infoHash and serializes
 * field by field.
 */
package app.torrent.engine2

data class TorrentEntry(
  val infoHash: String,
  val name: String,
  val savePath: String,
  val addedTime: Long,
  val wasRunning: Boolean,
  val completedNotified: Boolean = false,
  val magnetUri: String = "",
  val storageMode: String = "legacy",
)
