package expo.modules.torrentengine.dto

/**
 * What addTorrent adds: kind "magnet" with uri, or "metainfo" with the base64 .torrent in bencoded.
 */
class AddTorrentArgsDto {
  var kind: String = "magnet"
  var uri: String? = null
  var bencoded: String? = null
  var downloadDir: String? = null
  var paused: Boolean? = null
}
