/*
 * Persists engine settings as one flat JSON object in a file and reads them back. load reads the
 * file's bytes through PersistenceFiles and hands the UTF-8 text to parse. save creates the parent
 * directory and writes the output of toJson atomically. parse and toJson use the same fifteen
 * keys, so a saved file round-trips through load.
 */
package app.torrent.engine2

import expo.modules.torrentengine.dto.EngineSettingsDto
import java.io.File
import org.json.JSONObject

object EngineSettingsStore {
  /**
   * Any failure, such as text that is not valid JSON, yields a default EngineSettingsDto instead
   * of throwing. Keys missing from a valid object fall back to the values of a fresh default
   * instance.
   */
  internal fun parse(raw: String): EngineSettingsDto =
    runCatching {
      val json = JSONObject(raw)
      val fallback = EngineSettingsDto()
      EngineSettingsDto().apply {
        // Unlike every other field, a missing downloadDir becomes the empty string returned by
        // optString, not the default instance's value.
        downloadDir = json.optString("downloadDir")
        listenPortStart = json.optInt("listenPortStart", fallback.listenPortStart)
        listenPortEnd = json.optInt("listenPortEnd", fallback.listenPortEnd)
        maxConnections = json.optInt("maxConnections", fallback.maxConnections)
        maxUploads = json.optInt("maxUploads", fallback.maxUploads)
        maxActiveDownloads = json.optInt("maxActiveDownloads", fallback.maxActiveDownloads)
        maxActiveSeeds = json.optInt("maxActiveSeeds", fallback.maxActiveSeeds)
        dht = json.optBoolean("dht", fallback.dht)
        pex = json.optBoolean("pex", fallback.pex)
        lsd = json.optBoolean("lsd", fallback.lsd)
        utp = json.optBoolean("utp", fallback.utp)
        encryption = json.optString("encryption", fallback.encryption)
        uploadRateLimit = json.optInt("uploadRateLimit", fallback.uploadRateLimit)
        downloadRateLimit = json.optInt("downloadRateLimit", fallback.downloadRateLimit)
        seedRatioLimit = json.optDouble("seedRatioLimit", fallback.seedRatioLimit)
      }
    }.getOrElse { EngineSettingsDto() }

  internal fun toJson(settings: EngineSettingsDto): String =
    JSONObject()
      .put("downloadDir", settings.downloadDir)
      .put("listenPortStart", settings.listenPortStart)
      .put("listenPortEnd", settings.listenPortEnd)
      .put("maxConnections", settings.maxConnections)
      .put("maxUploads", settings.maxUploads)
      .put("maxActiveDownloads", settings.maxActiveDownloads)
      .put("maxActiveSeeds", settings.maxActiveSeeds)
      .put("dht", settings.dht)
      .put("pex", settings.pex)
      .put("lsd", settings.lsd)
      .put("utp", settings.utp)
      .put("encryption", settings.encryption)
      .put("uploadRateLimit", settings.uploadRateLimit)
      .put("downloadRateLimit", settings.downloadRateLimit)
      .put("seedRatioLimit", settings.seedRatioLimit)
      .toString()

  /**
   * A missing or unreadable file returns defaults, and content that fails to parse also ends up as
   * defaults through parse.
   */
  fun load(settingsFile: File): EngineSettingsDto {
    val bytes =
      PersistenceFiles.readFileOrNull(settingsFile)
        ?: return EngineSettingsDto()
    return parse(bytes.toString(Charsets.UTF_8))
  }

  fun save(
    settingsFile: File,
    currentSettings: EngineSettingsDto,
  ) {
    // A file path with no parent directory is silently not saved.
    val parent = settingsFile.parentFile ?: return
    PersistenceFiles.ensureDirectory(parent)
    PersistenceFiles.writeFileAtomically(
      settingsFile,
      toJson(currentSettings).toByteArray(Charsets.UTF_8),
    )
  }
}
