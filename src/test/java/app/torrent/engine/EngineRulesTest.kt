/*
 * Exercises, under Robolectric, the settings rules, the JSON settings store, the torrent state
 * index, notification texts, ranged file reads, and the share-intent module's display names and
 * cache cleanup. Files live under the application's real filesDir and cacheDir. The share tests
 * call the module through its definition, as JavaScript would, and read the value a HostPromise
 * was resolved with.
 */
package app.torrent.engine

import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import app.dto.TorrentStats
import app.example.HostPromise
import app.example.TorrentEngineRunner
import app.filesystem.types.FileContentReader
import app.share.ShareIntentModule
import app.torrent.engine2.EngineSettingsStore
import app.torrent.engine2.TorrentEntry
import app.torrent.engine2.TorrentStateIndex
import expo.modules.filesystem.legacy.EncodingType
import expo.modules.filesystem.legacy.ReadingOptions
import expo.modules.kotlin.AppContext
import expo.modules.torrentengine.dto.EngineSettingsDto
import expo.modules.torrentengine.dto.PartialEngineSettingsDto
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on that need no native session. */
@RunWith(TorrentEngineRunner::class)
class EngineRulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun validateAcceptsTheDefaultsAndRejectsEachBoundBroken() {
    // The defaults must pass, since validate throws IllegalArgumentException on any broken bound.
    EngineSettingsDto().validate()
    // Each entry breaks one bound on a fresh default instance and maps to the exact message
    // validate must give.
    val broken = mapOf<String, EngineSettingsDto.() -> Unit>(
      "Invalid start port" to { listenPortStart = -1 },
      "Invalid end port" to { listenPortEnd = 65536 },
      "End port must not precede start port" to { listenPortStart = 7000; listenPortEnd = 6999 },
      "Invalid connection limit" to { maxConnections = 0 },
      "Invalid upload slot limit" to { maxUploads = 10001 },
      "Invalid upload rate limit" to { uploadRateLimit = -1 },
      "Invalid seed ratio limit" to { seedRatioLimit = -0.5 },
      "Invalid encryption mode" to { encryption = "sometimes" },
    )
    for ((message, change) in broken) {
      assertEquals(message, assertThrows(IllegalArgumentException::class.java) { EngineSettingsDto().apply(change).validate() }.message)
    }
    // Zero start and end ports and zero upload slots are accepted, so these lower bounds include
    // 0, and equal ports satisfy the ordering rule.
    EngineSettingsDto().apply { listenPortStart = 0; listenPortEnd = 0; maxUploads = 0 }.validate()
  }

  @Test
  fun partialUpdatesKeepUnsetFieldsAndToPartialCopiesEveryField() {
    val current = EngineSettingsDto().apply { maxConnections = 50; encryption = "forced" }
    // Only dht and seedRatioLimit are set, so maxConnections 50 and encryption forced carry over
    // from current.
    val updated = current.applyPartial(PartialEngineSettingsDto().apply { dht = false; seedRatioLimit = 1.5 })
    assertEquals(listOf(50, "forced", false, 1.5), listOf(updated.maxConnections, updated.encryption, updated.dht, updated.seedRatioLimit))
    // Applying toPartial onto fresh defaults must give identical JSON, which holds only if
    // toPartial leaves no field null.
    val copy = EngineSettingsDto().applyPartial(updated.toPartial())
    assertEquals(EngineSettingsStore.toJson(updated), EngineSettingsStore.toJson(copy))
  }

  @Test
  fun settingsStoreFallsBackPerFieldAndWhollyOnMalformedJson() {
    // Fields missing from the JSON keep the values of a new EngineSettingsDto.
    val partial = EngineSettingsStore.parse("""{"maxConnections": 42, "dht": false}""")
    assertEquals(listOf(42, false, "", EngineSettingsDto().listenPortStart), listOf(partial.maxConnections, partial.dht, partial.downloadDir, partial.listenPortStart))
    // Malformed JSON yields the complete defaults instead of an error.
    assertEquals(EngineSettingsStore.toJson(EngineSettingsDto()), EngineSettingsStore.toJson(EngineSettingsStore.parse("{not json")))
    val file = File(app.filesDir, "engine/settings.json")
    EngineSettingsStore.save(file, EngineSettingsDto().apply { seedRatioLimit = 3.0; downloadDir = "/d" })
    // The values changed before the save come back after loading.
    val loaded = EngineSettingsStore.load(file)
    assertEquals(3.0, loaded.seedRatioLimit, 0.0)
    assertEquals("/d", loaded.downloadDir)
    // A missing file loads as defaults.
    assertEquals(EngineSettingsDto().maxConnections, EngineSettingsStore.load(File(app.filesDir, "missing.json")).maxConnections)
  }

  @Test
  fun stateIndexKeepsWhatParsesAndNeverOverwritesANewerOrUnreadableFile() {
    val file = File(app.filesDir, "state.json")
    // A missing file gives an empty index that can still be saved.
    val missing = TorrentStateIndex.load(file)
    assertTrue(missing.allEntries().isEmpty())
    // 40 characters, the length of a hex SHA-1 info hash.
    missing.putEntry(TorrentEntry("a".repeat(40), "A", "/s", 1, wasRunning = false))
    missing.save()
    // wasRunning false survives the save and load.
    assertFalse(TorrentStateIndex.load(file).getEntry("a".repeat(40))!!.wasRunning)

    // Entry b is complete, the second has no infoHash and c has no name. Only b survives, so an
    // entry needs both infoHash and name.
    file.writeText("""{"version":3,"entries":[{"infoHash":"b","name":"B"},{"name":"no hash"},{"infoHash":"c"}]}""")
    val corrupt = TorrentStateIndex.load(file)
    assertEquals(listOf("b"), corrupt.allEntries().map { it.infoHash })
    // Missing fields take defaults: storageMode becomes legacy and wasRunning becomes true.
    assertEquals("legacy", corrupt.getEntry("b")!!.storageMode)
    assertTrue(corrupt.getEntry("b")!!.wasRunning)

    // A file marked version 4 counts as newer: the save after adding d must leave its text exactly
    // as it was.
    val newer = """{"version":4,"entries":[]}"""
    file.writeText(newer)
    TorrentStateIndex.load(file).apply { putEntry(TorrentEntry("d", "D", "/s", 1, true)) }.save()
    assertEquals(newer, file.readText())

    // A folder in the file's place makes the read fail; a file put there before the save is left as it was.
    val unreadable = File(app.filesDir, "unreadable.json").apply { mkdirs() }
    val notRead = TorrentStateIndex.load(unreadable)
    unreadable.delete()
    unreadable.writeText(newer)
    notRead.apply { putEntry(TorrentEntry("d", "D", "/s", 1, true)) }.save()
    assertEquals(newer, unreadable.readText())
  }

  @Test
  fun notificationTextsAndPercentages() {
    val helper = NotificationHelper(app)
    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    // With no stats, the notification reads Remote and Idle.
    assertEquals("Remote" to "Idle", helper.buildStatusNotification(null).let { it.title() to it.text() })
    val stats = TorrentStats(2, 1, 1, 2048, 0, 0, 0, 0, 6881)
    assertEquals("Active: 1/2", helper.buildStatusNotification(stats).title())
    // An explicit title replaces the counts and leaves the text empty.
    assertEquals("Stopping" to "", helper.buildStatusNotification(stats, "Stopping").let { it.title() to it.text() })
    // These are the three actions that the service's onStartCommand handles.
    assertEquals(listOf("Stop", "Pause all", "Resume all"), helper.buildStartingNotification().actions.map { it.title.toString() })
    val progress = helper.buildExportProgressNotification("T", "a.bin", 2, 3, 512, 2048)
    // 512 of 2048 bytes is 25 percent.
    assertEquals(25, progress.extras.getInt(Notification.EXTRA_PROGRESS))
    assertEquals("a.bin (2 of 3)", progress.text())
    // A total of 0 bytes gives an indeterminate progress bar.
    assertTrue(helper.buildExportProgressNotification("T", "a.bin", 1, 1, 0, 0).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    assertEquals("1 file from T. Tap to open Downloads.", helper.buildExportCompleteNotification("T", 1).text())
    // The count selects file or files.
    assertEquals("3 files from T. Tap to open Downloads.", helper.buildExportCompleteNotification("T", 3).text())
    assertEquals("T: disk full", helper.buildExportFailedNotification("T", "disk full").text())
    assertEquals("hello.txt", helper.buildFinishedNotification("hello.txt").text())
  }

  @Test
  fun fileContentReaderReadsRangesAsUtf8OrBase64() {
    fun read(encoding: EncodingType?, length: Int?, position: Int?) =
      FileContentReader.readAsString("hello world".byteInputStream(), encoding, ReadingOptions(length, position))
    // From position 6 of hello world, five bytes read as world.
    assertEquals("world", read(EncodingType.UTF8, 5, 6))
    // Without a position the length is ignored, and a null encoding reads the whole stream as
    // text.
    assertEquals("hello world", read(null, 5, null))
    // A length past the end is cut to the one remaining byte.
    assertEquals("d", read(EncodingType.UTF8, 50, 10))
    // A position past the end reads nothing.
    assertEquals("", read(EncodingType.UTF8, 5, 40))
    // Base64 encodes just the five bytes read from position 0.
    assertEquals("aGVsbG8=", read(EncodingType.BASE64, 5, 0))
  }

  /**
   * Returns a display name only for item 7 and an empty cursor for any other URI.
   */
  class NamesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { if (uri.lastPathSegment == "7") addRow(arrayOf("photo.jpg")) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
  }

  /**
   * Calls a module function with one argument and returns whatever the promise was resolved with.
   */
  private fun sendIntent(function: String, argument: String): Any? {
    val module = ShareIntentModule().apply { appContext = AppContext(app) }
    return HostPromise().also { module.definition().call(function, listOf(argument), it) }.value
  }

  @Test
  fun displayNamesOfFileAndContentUris() {
    // Registers the provider under the authority that the content URIs below use.
    Robolectric.setupContentProvider(NamesProvider::class.java, "media.test")
    // For a file URI the name is taken from the path alone.
    assertEquals("report.pdf", sendIntent("getDisplayName", "file:///tmp/in/report.pdf"))
    assertEquals("photo.jpg", sendIntent("getDisplayName", "content://media.test/images/7"))
    // An empty cursor and a scheme other than file or content both give null.
    assertEquals(null, sendIntent("getDisplayName", "content://media.test/images/8"))
    assertEquals(null, sendIntent("getDisplayName", "https://example.invalid/a.txt"))
  }

  @Test
  fun cleanupRemovesOnlyFoldersInsideTheSharedIntentsCache() {
    val shared = File(app.cacheDir, "shared-intents/1").apply { mkdirs() }
    val file = File(shared, "a.txt").apply { writeText("x") }
    val outside = File(app.cacheDir, "other/b.txt").apply { parentFile!!.mkdirs(); writeText("y") }
    // A file outside shared-intents is refused and left in place.
    assertEquals(false, sendIntent("cleanupSharedFile", "file://${outside.path}"))
    // A path that climbs out with .. is refused too, so the check uses the resolved path.
    assertEquals(false, sendIntent("cleanupSharedFile", "file://${shared.path}/../../other/b.txt"))
    assertTrue(outside.exists())
    // Cleaning up a file inside removes its whole folder, shared-intents/1.
    assertEquals(true, sendIntent("cleanupSharedFile", "file://${file.path}"))
    assertFalse(shared.exists())
  }
}
