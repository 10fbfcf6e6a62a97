/*
 * Every field of EngineSettingsDto, made nullable, so an update names only the fields it changes.
 */
package expo.modules.torrentengine.dto

/**
 * A settings update: a null field keeps the current value.
 */
class PartialEngineSettingsDto {
  /**
   * TorrentEngine applies the request's own downloadDir after this one, so that one wins.
   */
  var downloadDir: String? = null
  var listenPortStart: Int? = null
  var listenPortEnd: Int? = null
  var maxConnections: Int? = null
  var maxUploads: Int? = null
  var maxActiveDownloads: Int? = null
  var maxActiveSeeds: Int? = null
  var dht: Boolean? = null
  var pex: Boolean? = null
  var lsd: Boolean? = null
  var utp: Boolean? = null
  var encryption: String? = null
  var uploadRateLimit: Int? = null
  var downloadRateLimit: Int? = null
  var seedRatioLimit: Double? = null
}
