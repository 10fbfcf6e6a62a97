/*
 * Holds an immutable snapshot of one torrent's identity, state flags, byte counts, transfer rates,
 * peer counts, timestamps and storage settings as plain values.
 */
package app.dto

/**
 * No field is nullable, so every value must be supplied when a snapshot is built, and the
 * generated equals and copy cover all fields.
 */
data class TorrentDto(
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
)
