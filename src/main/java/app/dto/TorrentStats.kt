package app.dto

/**
 * Session-wide counts, rates in bytes per second and totals in bytes.
 */
data class TorrentStats(
    val numTorrents: Int,
    val numActive: Int,
    val numPaused: Int,
    val downloadRate: Long,
    val uploadRate: Long,
    val totalDownload: Long,
    val totalUpload: Long,
    val dhtNodes: Int,
    val listenPort: Int,
)
