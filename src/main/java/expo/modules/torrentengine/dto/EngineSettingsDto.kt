/*
 * Plain mutable fields whose defaults make a complete set of settings, the base that stored JSON
 * and partial updates are laid over.
 */
package expo.modules.torrentengine.dto

/**
 * The engine's settings as JavaScript sees them. Every default passes validate().
 */
class EngineSettingsDto {
  var downloadDir: String = ""
  var listenPortStart: Int = 6881
  var listenPortEnd: Int = 6891
  var maxConnections: Int = 200
  var maxUploads: Int = 8
  var maxActiveDownloads: Int = 3
  var maxActiveSeeds: Int = 5
  var dht: Boolean = true
  var pex: Boolean = true
  var lsd: Boolean = true
  var utp: Boolean = true
  var encryption: String = "enabled"
  /**
   * The default of 0 passes validation, while -1 is rejected.
   */
  var uploadRateLimit: Int = 0
  var downloadRateLimit: Int = 0
  var seedRatioLimit: Double = 2.0
}
