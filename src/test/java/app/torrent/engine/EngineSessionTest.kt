/*
 * Drives the engine's JavaScript-facing functions by name through ExpoHost, then checks results,
 * rejection codes, emitted events, notifications and files on disk. start() builds a fresh host
 * for each test, and stop() stops every LocalSeed peer the test made, then shuts that host down.
 * Most tests begin with addSeeding, which writes known bytes into the download folder and adds
 * them by a generated .torrent, so the engine checks them and seeds. Downloads come from LocalSeed
 * peers that are offered the engine's listen port over loopback. Outcomes that arrive later are
 * checked with host.await and a condition.
 */
package app.torrent.engine

import android.content.Intent
import android.net.Uri
import android.util.Base64
import app.example.ExpoHost
import app.example.LocalSeed
import app.example.TorrentEngineRunner
import app.torrent.engine2.TorrentLookup
import expo.modules.torrentengine.TorrentEngineService
import expo.modules.torrentengine.dto.EngineSettingsDto
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack
import org.robolectric.Shadows.shadowOf

/** The jobs, called by name through the Expo stand-in with the service bound as Android binds it. */
@RunWith(TorrentEngineRunner::class)
@Suppress("UNCHECKED_CAST")
class EngineSessionTest {
  /**
   * lateinit because restartKeepsStateSettingsAndResumeData replaces it with a second ExpoHost;
   * stop() shuts down whichever host is current at the end.
   */
  private lateinit var host: ExpoHost
  /**
   * Every LocalSeed is added here, by seed() or directly, so that stop() still stops it when an
   * assertion fails partway through a test.
   */
  private val seeds = ArrayList<LocalSeed>()

  @Before
  fun start() {
    host = ExpoHost()
  }

  @After
  fun stop() {
    seeds.forEach(LocalSeed::stop)
    host.shutdown()
  }

  /**
   * Fails the test when the call carries an error code, putting the function name and the whole
   * result in the message, and otherwise returns the resolved value.
   */
  private fun ok(function: String, vararg args: Any?): Any? =
    host.call("TorrentEngine.$function", *args).also { assertNull("$function: $it", it.code) }.value

  /**
   * Returns only the rejection code, or null when the call resolved, so assertEquals("X",
   * error(...)) also fails when the call unexpectedly succeeds.
   */
  private fun error(function: String, vararg args: Any?): String? = host.call("TorrentEngine.$function", *args).code

  /**
   * Null when the engine has no torrent under the hash, as the removal check in
   * renameMoveAndRemoveWithItsFiles relies on.
   */
  private fun torrent(hash: String) = ok("getTorrentTyped", hash) as Map<String, Any?>?

  private fun awaitTorrent(hash: String, condition: (Map<String, Any?>) -> Boolean) =
    assertTrue(host.await { torrent(hash)?.let(condition) == true })

  /**
   * Event names carry the module prefix; the !! requires every matching event to have a body.
   */
  private fun events(name: String) = host.events.filter { it.first == "TorrentEngine.$name" }.map { it.second!! }

  /**
   * Asks the engine each time it is read, so the engine must already be initialized.
   */
  private val downloads get() = File(ok("getDownloadDirectory") as String)

  /**
   * Byte i is i mod 251, so the bytes at offsets 251 to 254 are 0, 1, 2 and 3, which is what
   * readsExportsSharesAndOpensAFinishedFile expects from readFileContent.
   */
  private val data = ByteArray(40_000) { (it % 251).toByte() }

  /** A file already in the download folder, added by its .torrent: it checks and seeds. */
  private fun addSeeding(name: String = "data.bin"): String {
    // An empty map initializes with the engine's defaults; this has to come first because
    // downloads asks the engine for its folder.
    ok("initialize", emptyMap<String, Any>())
    val file = File(downloads, name).apply { writeBytes(data) }
    val torrent = File(host.app.cacheDir, "$name.torrent")
    // V1_ONLY gives a single v1 info hash; the tracker URL is the one getTrackersTyped must return
    // later, together with its scrape URL.
    torrent.writeBytes(TorrentBuilder().path(file).flags(TorrentBuilder.V1_ONLY).addTracker("http://127.0.0.1:9/announce").generate().entry().bencode())
    // The infoHash from this map is the key for every later call on the torrent.
    val hash = (ok("addTorrentFile", torrent.path) as Map<String, Any?>)["infoHash"] as String
    // libtorrent's queue starts the checked seed: it is running once it is seeding and not paused.
    awaitTorrent(hash) { it["isSeeding"] == true && it["paused"] == false }
    host.pass(1100)
    return hash
  }

  /**
   * Creates cacheDir/seed if needed and writes the text under the given name, which then becomes
   * the file name the engine saves into the download folder.
   */
  private fun seed(name: String, text: String) =
    LocalSeed(File(host.app.cacheDir, "seed/$name").apply { parentFile!!.mkdirs(); writeText(text) }).also { seeds += it }

  /**
   * Read from the running session in the TorrentRuntime singleton (the !! requires one); LocalSeed
   * offers are sent to this port.
   */
  private val listenPort get() = TorrentRuntime.getInstance(host.app).session!!.getStats().listenPort

  @Test
  fun initializeGoesForegroundWithStatusActionsAndSendsReady() {
    // The downloadDir passed here comes back unchanged through getSettings below.
    assertEquals(true, ok("initialize", mapOf("downloadDir" to "/chosen")))
    assertEquals(true, host.call("TorrentEngine.isInitialized").value)
    assertTrue((host.call("TorrentEngine.getVersion").value as String).startsWith("2.0"))
    // A single initialize emits exactly one onReady.
    assertEquals(1, events("onReady").size)
    assertEquals("/chosen", (ok("getSettings") as Map<String, Any?>)["downloadDir"])
    host.pass(1100)
    val status = shadowOf(host.service).lastForegroundNotification
    // The foreground status has exactly these three actions, in this order; the notification
    // actions test fires the matching intents.
    assertEquals(listOf("Stop", "Pause all", "Resume all"), status.actions.map { it.title.toString() })
    assertEquals(DrawableIds.notificationIconRes, status.smallIcon.resId)
    assertTrue(host.describe(host.notifications().first { it.channelId == "torrent-engine" }).startsWith("Remote"))
  }

  @Test
  fun startEngineAppliesSettingsAndRejectsInvalidOnesWithAnErrorEvent() {
    // startEngine resolves null but still applies its settings; initializeWithSettings takes them
    // under a "settings" key and resolves true.
    assertNull(ok("startEngine", mapOf("maxConnections" to 20)))
    assertEquals(20, (ok("getSettings") as Map<String, Any?>)["maxConnections"])
    assertEquals(true, ok("initializeWithSettings", mapOf("settings" to mapOf("maxUploads" to 3))))
    assertEquals(3, (ok("getSettings") as Map<String, Any?>)["maxUploads"])
    // Clearing the events lets single() count only the onError from the rejected call that
    // follows.
    host.events.clear()
    // An unknown encryption mode rejects with START_ENGINE and also emits one onError that carries
    // the message.
    assertEquals("START_ENGINE", error("startEngine", mapOf("encryption" to "sometimes")))
    assertEquals("Invalid encryption mode", events("onError").single()["message"])
  }

  @Test
  fun seedsATorrentWhoseDataIsPresentAndListsItsFilesPeersTrackersAndStats() {
    val hash = addSeeding()
    val listed = (ok("getAllTorrentsTyped") as List<Map<String, Any?>>).single()
    assertEquals(listOf(hash, "data.bin", true, 40_000L), listOf(listed["infoHash"], listed["name"], listed["isSeeding"], listed["totalSize"]))
    val detail = torrent(hash)!!
    // Three pieces for 40,000 bytes means 16 KiB pieces (2 × 16,384 = 32,768 < 40,000 ≤ 49,152);
    // the bitfield has one '1' per piece that is present.
    assertEquals(listOf(3, "111", 1, 1.0), listOf(detail["pieceCount"], detail["pieces"], detail["filesCount"], detail["progress"]))
    assertEquals("111", ok("getPiecesBitfield", hash))
    // Priority 4 is libtorrent's default file priority.
    assertEquals(listOf(mapOf("index" to 0, "path" to "data.bin", "length" to 40_000L, "bytesCompleted" to 40_000L, "priority" to 4)), ok("getTorrentFilesTyped", hash))
    // The torrent's own tracker list comes back empty here, while getTrackersTyped returns the
    // announce URL added at build time.
    assertEquals(emptyList<Any>(), ok("getTorrentTrackersTyped", hash))
    val tracker = (ok("getTrackersTyped", hash) as List<Map<String, Any?>>).single()
    // The scrape URL follows the BitTorrent convention of swapping "announce" for "scrape" in the
    // announce URL.
    assertEquals("http://127.0.0.1:9/announce" to "http://127.0.0.1:9/scrape", tracker["url"] to tracker["scrapeUrl"])
    val stats = ok("getGlobalSessionStats") as Map<String, Any?>
    assertEquals(1, stats["numTorrents"])
    assertEquals(listenPort, stats["listenPort"])
    // These events arrive later, so the test waits for them instead of asserting them at once.
    assertTrue(host.await { events("onTorrentUpdate").isNotEmpty() && events("onDhtStats").isNotEmpty() })
    assertEquals(hash, events("onTorrentAdded").single()["infoHash"])
    // An unknown hash resolves to null rather than rejecting.
    assertNull(torrent("0".repeat(40)))
  }

  @Test
  fun downloadsFromALocalPeerByMagnetAndByMetainfo() {
    ok("initialize", emptyMap<String, Any>())
    val first = seed("first.txt", "first file over loopback")
    assertEquals(true, host.call("TorrentEngine.isValidMagnetLink", first.magnet).value)
    assertEquals(first.infoHash, host.call("TorrentEngine.getInfoHashFromMagnet", first.magnet).value)
    assertEquals(first.infoHash, (ok("addMagnet", first.magnet) as Map<String, Any?>)["infoHash"])
    // The offer sits inside the condition, so the seed is offered the port again each time the
    // condition is checked, until the download finishes.
    assertTrue(host.await { first.offer(listenPort); torrent(first.infoHash)?.get("isFinished") == true })
    assertEquals("first file over loopback", File(downloads, "first.txt").readText())
    assertTrue(host.await { host.notifications().any { host.describe(it) == "Torrent finished | first.txt" } })
    assertTrue(events("onTorrentStateChanged").any { it["infoHash"] == first.infoHash && it["isFinished"] == true })

    val second = seed("second.txt", "second file")
    // For the metainfo form, the raw .torrent bytes go in "bencoded" as Base64 without line
    // breaks.
    val bencoded = Base64.encodeToString(second.torrentFile.readBytes(), Base64.NO_WRAP)
    assertEquals(second.infoHash, (ok("addTorrent", mapOf("kind" to "metainfo", "bencoded" to bencoded)) as Map<String, Any?>)["infoHash"])
    assertTrue(host.await { second.offer(listenPort); torrent(second.infoHash)?.get("isFinished") == true })
    assertEquals("second file", File(downloads, "second.txt").readText())
  }

  @Test
  fun addingRejectsMissingAndInvalidInput() {
    ok("initialize", emptyMap<String, Any>())
    // A magnet add with no uri and a blank bencoded string both reject with ARG, but an unknown
    // kind resolves null without an error.
    assertEquals("ARG", error("addTorrent", mapOf("kind" to "magnet")))
    assertEquals("ARG", error("addTorrent", mapOf("kind" to "metainfo", "bencoded" to " ")))
    assertNull(ok("addTorrent", mapOf("kind" to "other", "uri" to "x")))
    // A btih that is not hex rejects with INVALID_MAGNET; unreadable .torrent bytes give
    // INVALID_TORRENT, and a missing file URI gives NOT_FOUND.
    assertEquals("INVALID_MAGNET", error("addMagnet", "magnet:?xt=urn:btih:nothex"))
    assertEquals(false, host.call("TorrentEngine.isValidMagnetLink", "https://example.invalid").value)
    assertEquals("INVALID_TORRENT", error("addTorrentFile", File(host.app.cacheDir, "bad.torrent").apply { writeText("junk") }.path))
    assertEquals("NOT_FOUND", error("addTorrentFile", "file:///no/such.torrent"))
  }

  @Test
  fun pauseResumeRecheckQueueLimitsAndPriorities() {
    val hash = addSeeding()
    // The pause call resolves null; the paused state shows up later, in both the torrent and an
    // onTorrentStateChanged event.
    assertNull(ok("pauseTorrent", hash))
    awaitTorrent(hash) { it["paused"] == true }
    assertTrue(host.await { events("onTorrentStateChanged").any { it["paused"] == true } })
    ok("resumeTorrent", hash)
    // Resume puts the torrent back under auto-management, and forceResumeTorrents then takes it
    // out (autoManaged false).
    awaitTorrent(hash) { it["paused"] == false && it["autoManaged"] == true }
    ok("forceResumeTorrents", listOf(hash))
    awaitTorrent(hash) { it["autoManaged"] == false }
    assertNull(ok("reannounceTorrents", listOf(hash)))
    assertNull(ok("recheckTorrent", hash))
    awaitTorrent(hash) { it["isSeeding"] == true }
    assertNull(ok("setQueuePosition", hash, 0))
    ok("setTorrentLimitsTyped", hash, mapOf("downloadLimit" to 1000, "uploadLimit" to 2000, "honorsSessionLimits" to true))
    awaitTorrent(hash) { it["downloadLimit"] == 1000 && it["uploadLimit"] == 2000 && it["honorsSessionLimits"] == true }
    // Index 9 does not exist in this one-file torrent, yet the call still resolves and the
    // priority of file 0 becomes 0.
    ok("updateFilePriorities", hash, listOf(mapOf("index" to 0, "priority" to 0), mapOf("index" to 9, "priority" to 7)))
    assertTrue(host.await { (ok("getTorrentFilesTyped", hash) as List<Map<String, Any?>>).single()["priority"] == 0 })
  }

  @Test
  fun renameMoveAndRemoveWithItsFiles() {
    val hash = addSeeding()
    ok("renameFile", hash, "data.bin", "renamed.bin")
    assertTrue(host.await { File(downloads, "renamed.bin").exists() && !File(downloads, "data.bin").exists() })
    val target = File(host.app.filesDir, "moved").apply { mkdirs() }
    ok("moveTorrent", hash, target.path)
    awaitTorrent(hash) { it["savePath"] == target.path }
    assertTrue(host.await { File(target, "renamed.bin").exists() })
    // Opening still works by file index after the rename and the move.
    assertEquals(true, ok("openFileTyped", hash, 0))
    // The uppercase hash still finds the torrent; true also deletes its data, and the checks below
    // require the saved .torrent and the state.json entry to be gone as well.
    ok("removeTorrent", hash.uppercase(), true)
    assertTrue(host.await { torrent(hash) == null && !File(target, "renamed.bin").exists() })
    assertTrue(host.await { events("onTorrentRemoved").any { it["infoHash"] == hash } })
    val engineDir = File(host.app.filesDir, "torrent-engine")
    assertFalse(File(engineDir, "torrents/$hash.torrent").exists() || File(engineDir, "state.json").readText().contains(hash))
  }

  @Test
  fun readsExportsSharesAndOpensAFinishedFile() {
    val hash = addSeeding()
    // The arguments are torrent, file 0, offset 251 and length 4; the result is Base64 of the
    // bytes 0 to 3 (see data).
    assertEquals(Base64.encodeToString(byteArrayOf(0, 1, 2, 3), Base64.NO_WRAP), ok("readFileContent", hash, 0, 251, 4))
    assertEquals("application/octet-stream", host.call("TorrentEngine.getFileMimeType", hash, 0).value)
    // exportFileTyped resolves a folder path, and the file appears in it under its own name.
    val exported = File(ok("exportFileTyped", hash, 0) as String, "data.bin")
    assertArrayEquals(data, exported.readBytes())
    assertTrue(host.notifications().any { host.describe(it).startsWith("Export complete | 1 file from data.bin") })
    assertTrue(File(ok("openFolderTyped", hash) as String, "data.bin").exists())
    assertEquals(true, ok("shareFileTyped", hash, 0))
    assertEquals(true, ok("openFileTyped", hash, 0))
    // The destructuring treats the first started activity as the open and the second as the share;
    // both wrap the real intent in EXTRA_INTENT.
    val (open, share) = host.startedActivities()
    val sent = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, sent.action)
    val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The share goes through the module's FileProvider, and reading that URI back gives exactly
    // the seeded bytes.
    assertEquals("expo.modules.torrentengine.fileprovider", uri.authority)
    assertArrayEquals(data, host.app.contentResolver.openInputStream(uri)!!.readBytes())
    assertEquals(Intent.ACTION_VIEW to uri, open.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.let { it.action to it.data })
  }

  @Test
  fun fileCallsRejectUnknownIncompleteAndMissingFiles() {
    val hash = addSeeding()
    assertEquals("NOT_FOUND", error("exportFileTyped", "0".repeat(40), 0))
    // For file index 5, which does not exist, export and share reject with INCOMPLETE_FILE, while
    // open rejects with NOT_FOUND.
    assertEquals("INCOMPLETE_FILE", error("exportFileTyped", hash, 5))
    assertEquals("INCOMPLETE_FILE", error("shareFileTyped", hash, 5))
    assertEquals("NOT_FOUND", error("openFileTyped", hash, 5))
    assertEquals("NOT_FOUND", error("openFolderTyped", "0".repeat(40)))
    File(downloads, "data.bin").delete()
    // Once the data file is deleted, a known torrent's folder rejects with NO_FILES instead of
    // resolving.
    assertEquals("NO_FILES", error("openFolderTyped", hash))
    assertEquals("NOT_FOUND", error("readFileContent", "0".repeat(40), 0, 0, 1))
  }

  @Test
  fun settingsAreKeptInSettingsJsonAndInvalidOnesRejected() {
    ok("initialize", emptyMap<String, Any>())
    ok("updateSettings", mapOf("seedRatioLimit" to 1.5, "maxConnections" to 30))
    val settings = ok("getSettings") as Map<String, Any?>
    assertEquals(1.5 to 30, settings["seedRatioLimit"] to settings["maxConnections"])
    // The settings file is compact JSON, with no space after the colon.
    assertTrue(File(host.app.filesDir, "torrent-engine/settings.json").readText().contains("\"maxConnections\":30"))
    // maxConnections 0 rejects with SESSION, and the earlier value of 30 stays in place.
    assertEquals("SESSION", error("updateSettings", mapOf("maxConnections" to 0)))
    assertEquals(30, (ok("getSettings") as Map<String, Any?>)["maxConnections"])
  }

  @Test
  fun afterShutdownCallsAnswerThatTheServiceIsNotRunning() {
    ok("initialize", emptyMap<String, Any>())
    assertEquals(true, ok("shutdown"))
    assertEquals(false, host.call("TorrentEngine.isInitialized").value)
    // After shutdown, a call that needs the service rejects with this code, while stats and the
    // torrent list still resolve, with zero and empty.
    assertEquals("ERR_LOCAL_SERVICE_NOT_RUNNING", error("addMagnet", "magnet:?xt=urn:btih:" + "a".repeat(40)))
    assertEquals(0, (ok("getGlobalSessionStats") as Map<String, Any?>)["numTorrents"])
    assertEquals(emptyList<Any>(), ok("getAllTorrentsTyped"))
  }

  @Test
  fun notificationActionsPauseResumeAndStop() {
    val hash = addSeeding()
    // Calls onStartCommand directly with the action, as a tapped notification action would; flags
    // 0 and start id 1.
    fun action(name: String) = host.service.onStartCommand(Intent(host.app, TorrentEngineService::class.java).setAction(name), 0, 1)
    action(TorrentEngineService.ACTION_PAUSE_ALL)
    awaitTorrent(hash) { it["paused"] == true }
    action(TorrentEngineService.ACTION_RESUME_ALL)
    awaitTorrent(hash) { it["paused"] == false }
    action(TorrentEngineService.ACTION_STOP)
    assertEquals(false, host.call("TorrentEngine.isInitialized").value)
    // STOP must also leave the foreground and stop the service itself.
    assertTrue(shadowOf(host.service).isForegroundStopped && shadowOf(host.service).isStoppedBySelf)
  }

  @Test
  fun seedRatioLimitPausesATorrentThatUploadedEnough() {
    val hash = addSeeding()
    // Out of libtorrent's queue, which would stop the seed on its own.
    ok("setTorrentLimitsTyped", hash, mapOf("honorsSessionLimits" to false))
    // With a ratio of 0.5, this 40,000-byte torrent has to upload at least 20,000 bytes before it
    // is paused.
    ok("updateSettings", mapOf("seedRatioLimit" to 0.5))
    // A LocalSeed built from the seeded file and an empty folder acts as the peer that downloads
    // from the engine.
    val leecher = LocalSeed(File(downloads, "data.bin"), File(host.app.cacheDir, "leech").apply { mkdirs() }).also { seeds += it }
    assertTrue(host.await(90) { leecher.offer(listenPort); torrent(hash)!!["paused"] == true })
    assertTrue((torrent(hash)!!["uploadRatio"] as Double) >= 0.5)
  }

  @Test
  fun restartKeepsStateSettingsAndResumeData() {
    val hash = addSeeding()
    ok("updateSettings", mapOf("maxUploads" to 3))
    // Pausing before shutdown means the restarted engine must bring the torrent back paused.
    ok("pauseTorrent", hash)
    ok("shutdown")
    // Shutdown must have written a non-empty fastresume file for the torrent.
    assertTrue(File(host.app.filesDir, "torrent-engine/resume/$hash.fastresume").length() > 0)
    host.shutdown()
    host = ExpoHost()
    ok("initialize", emptyMap<String, Any>())
    // The name and the paused state come back from saved state, with no call to add the torrent
    // again.
    awaitTorrent(hash) { it["paused"] == true && it["name"] == "data.bin" }
    assertEquals(3, (ok("getSettings") as Map<String, Any?>)["maxUploads"])
  }

  @Test
  fun settingsPackAndHashLookupRules() {
    // Reads the listen_interfaces string that the settings DTO builds from its port range.
    fun interfaces(start: Int, end: Int) = EngineSettingsDto().apply { listenPortStart = start; listenPortEnd = end }
      .toSettingsPack().getString(settings_pack.string_types.listen_interfaces.swigValue())
    // Equal start and end ports give a single port for IPv4 and for IPv6; a wider range is written
    // as start-end.
    assertEquals("0.0.0.0:6881,[::]:6881", interfaces(6881, 6881))
    assertEquals("0.0.0.0:6881-6891,[::]:6881-6891", interfaces(6881, 6891))
    val ratio = settings_pack.int_types.share_ratio_limit.swigValue()
    // The ratio is stored times 100: 1.5 becomes 150 and 0.0 becomes 0.
    assertEquals(150, EngineSettingsDto().apply { seedRatioLimit = 1.5 }.toSettingsPack().getInteger(ratio))
    assertEquals(0, EngineSettingsDto().apply { seedRatioLimit = 0.0 }.toSettingsPack().getInteger(ratio))

    val file = File(host.app.cacheDir, "hybrid.bin").apply { writeBytes(data) }
    // Without V1_ONLY the builder makes a hybrid torrent with both v1 and v2 hashes.
    val info = TorrentInfo(TorrentBuilder().path(file).generate().entry().bencode())
    // A separate session outside the engine, so TorrentLookup can be checked on its own.
    val session = SessionManager(false).apply { start() }
    try {
      session.download(info, file.parentFile)
      val v1 = info.infoHashes().v1.toHex()
      // Lookup ignores case for v1 hex and also accepts the v2 hex, but a hash one character short
      // finds nothing.
      assertTrue(host.await { TorrentLookup.findTorrent(session, v1.uppercase()) != null })
      assertNotNull(TorrentLookup.findTorrent(session, info.infoHashes().swig().v2.to_hex()))
      assertNull(TorrentLookup.findTorrent(session, v1.drop(1)))
      // For a hybrid torrent, torrentInfoHash gives the v1 hex.
      assertEquals(v1, TorrentLookup.torrentInfoHash(info))
    } finally {
      // In finally, so the session stops even when an assertion fails.
      session.stop()
    }
  }
}
