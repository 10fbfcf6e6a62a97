package app.torrent.engine

/**
 * initialize's argument: the download folder to keep in the settings, or null for the app's own.
 */
class SaveDirectoryRequestDto {
  var downloadDir: String? = null
}
