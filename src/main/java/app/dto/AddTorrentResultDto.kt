/*
 * Holds the info hash and name strings as one immutable result.
 */
package app.dto

data class AddTorrentResultDto(
    val infoHash: String,
    val name: String
)
