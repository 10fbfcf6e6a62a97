package expo.modules.torrentengine.dto

/**
 * Per-torrent limits in bytes per second; a null field leaves that limit as it is.
 */
class TorrentLimitsDto {
  var downloadLimit: Long? = null
  var uploadLimit: Long? = null
  var honorsSessionLimits: Boolean? = null
}
