package app.torrent.engine

import expo.modules.torrentengine.dto.PartialEngineSettingsDto

/**
 * initializeWithSettings' argument: the download folder and the settings applied over the stored
 * ones.
 */
class InitializeWithSettingsRequestDto {
  var downloadDir: String? = null
  var settings: PartialEngineSettingsDto? = null
}
