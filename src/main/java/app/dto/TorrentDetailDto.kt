/*
 * Gathers a torrent's status flags, byte counters, rates, timestamps, storage settings, piece data
 * and limits into one immutable snapshot of forty read-only properties.
 */
package app.dto

/**
 * Every property is non-nullable and has no default, so each constructor call must pass all forty
 * values; copy() can replace a few while keeping the rest.
 */
data class TorrentDetailDto(
    val infoHash: String,
    val name: String,
    val state: Int,
    val paused: Boolean,
    val autoManaged: Boolean,
    val isFinished: Boolean,
    val isSeeding: Boolean,
    val totalSize: Long,
    val sizeWhenDone: Long,
    val leftUntilDone: Long,
    val totalDone: Long,
    val downloadedEver: Long,
    val uploadedEver: Long,
    val progress: Double,
    val rateDownload: Long,
    val rateUpload: Long,
    val eta: Long,
    val numPeers: Int,
    val numSeeds: Int,
    val connectedPeers: Int,
    val connectedSeeds: Int,
    val uploadRatio: Double,
    val recheckProgress: Double,
    val queuePosition: Int,
    val addedTime: Long,
    val completedTime: Long,
    val lastSeenComplete: Long,
    val errorString: String,
    val magnetUri: String,
    val savePath: String,
    val storageMode: String,
    val pieceCount: Int,
    val pieceSize: Int,
    val pieces: String,
    val filesCount: Int,
    val downloadLimit: Int,
    val uploadLimit: Int,
    val honorsSessionLimits: Boolean,
    val seedRatioLimit: Double,
    val seedIdleLimit: Int
)
