/*
 * Binds TorrentEngineService as soon as an engine is built and turns each module call into work on
 * that service's TorrentSession. The binder arrives through onServiceConnected, which completes
 * the connected future. Calls that need the service wait on that future for up to ten seconds,
 * then raise LocalServiceNotRunningException. The emitter is shared with the service: it is handed
 * over both when it is set and when the connection arrives, so either order works. Both initialize
 * methods layer the request over the stored settings, start the service in the foreground and then
 * wait for the session to report success or failure.
 */
package app.torrent.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.util.Base64
import android.webkit.MimeTypeMap
import app.filesystem.types.FileContentReader
import app.torrent.engine2.EngineSettingsStore
import app.torrent.engine2.TorrentLookup
import expo.modules.filesystem.legacy.EncodingType
import expo.modules.filesystem.legacy.ReadingOptions
import expo.modules.kotlin.exception.CodedException
import expo.modules.torrentengine.TorrentEngineService
import expo.modules.torrentengine.dto.EngineSettingsDto
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.LibTorrent

/**
 * The process's one engine: it binds TorrentEngineService when created and runs the module's
 * calls against the service's session. Calls that need the service wait until it is connected.
 */
class TorrentEngine(private val context: Context) {
  /**
   * Completes only on the first connection, because CompletableFuture ignores later complete
   * calls; getNow then keeps returning that binder.
   */
  private val connected = CompletableFuture<ServiceBinder>()

  /** Set by EngineEventEmitter.bind; handed to the service once it is connected. */
  @Volatile
  var emitter: EngineEventEmitter? = null
    set(value) {
      field = value
      // getNow(null) never blocks. Before the connection the value is only kept in the field for
      // onServiceConnected to pass on; after it, the service gets the value at once.
      connected.getNow(null)?.getService()?.emitter = value
    }

  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      // The cast holds because the service's onBind returns a ServiceBinder.
      val binder = service as ServiceBinder
      // The emitter reaches the service before the future completes, so no caller released by the
      // future sees a service without it.
      binder.getService().emitter = emitter
      connected.complete(binder)
    }

    override fun onServiceDisconnected(name: ComponentName?) {}
  }

  init {
    // BIND_AUTO_CREATE creates the service for the binding alone; it enters the foreground only
    // later, when start runs.
    context.bindService(Intent(context, TorrentEngineService::class.java), connection, Context.BIND_AUTO_CREATE)
  }

  /** The bound service's session, or null while the service is not connected. */
  val session: TorrentSession?
    get() = connected.getNow(null)?.getService()?.session

  /**
   * Is false both while unbound and while the bound session is stopped, and never blocks.
   */
  val isInitialized: Boolean
    get() = session?.isRunning() == true

  val version: String
    get() = LibTorrent.version()

  val downloadDirectory: String
    get() = DownloadDirProvider.getDownloadDirectory(context)

  /**
   * The service reads this same path under filesDir when the system restarts it, so both read one
   * settings file.
   */
  private val settingsFile = File(context.filesDir, "torrent-engine/settings.json")

  /**
   * Waits for the binder with the same limit and exception as the other calls, then runs action on
   * the calling thread.
   */
  fun withBinder(action: (ServiceBinder) -> Unit) {
    action(binder())
  }

  private fun binder(): ServiceBinder =
    try {
      // Returns at once once connected. No ExecutionException can occur, because the future is
      // only ever completed normally.
      connected.get(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (_: TimeoutException) {
      throw LocalServiceNotRunningException()
    }

  /**
   * A bound but stopped session and a missing binding end in the same exception.
   */
  private fun runningSession(): TorrentSession =
    binder().getService().session.takeIf { it.isRunning() } ?: throw LocalServiceNotRunningException()

  /** Starts the service in the foreground and the session with the stored settings. */
  fun initialize(request: SaveDirectoryRequestDto, context: Context): Boolean =
    start(EngineSettingsStore.load(settingsFile).also { settings ->
      request.downloadDir?.let { settings.downloadDir = it }
    }, context)

  /**
   * Precedence from lowest to highest is the stored file, the request's partial settings, then the
   * request's downloadDir. For example, a stored maxConnections of 50 with request settings
   * {dht=false} starts with 50 connections and DHT off.
   */
  fun initializeWithSettings(request: InitializeWithSettingsRequestDto, context: Context): Boolean {
    var settings = EngineSettingsStore.load(settingsFile)
    request.settings?.let { settings = settings.applyPartial(it) }
    request.downloadDir?.let { settings.downloadDir = it }
    return start(settings, context)
  }

  private fun start(settings: EngineSettingsDto, context: Context): Boolean {
    // startEngine, called next, runs startForeground, which Android requires soon after
    // startForegroundService.
    context.startForegroundService(Intent(context, TorrentEngineService::class.java))
    val started = CompletableFuture<Unit>()
    // Both callbacks run on the service's worker thread and complete started, which this thread
    // then waits on.
    binder().getService().startEngine(settings, { started.complete(Unit) }, { started.completeExceptionally(it) })
    try {
      // A TimeoutException after START_TIMEOUT_SECONDS is not caught here and reaches the caller
      // unchanged.
      started.get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (error: ExecutionException) {
      // The ExecutionException wraps whatever onError passed. A CodedException is rethrown as it
      // is, and anything else is wrapped with the code START_ENGINE.
      val cause = error.cause ?: error
      throw cause as? CodedException ?: CodedException("START_ENGINE", cause.message ?: "Failed to start", cause)
    }
    return true
  }

  fun shutdown(): Boolean {
    // Does not wait for a binder: with no connection this does nothing and still returns true.
    // Otherwise stopEngine blocks until the session has stopped.
    connected.getNow(null)?.getService()?.stopEngine()
    return true
  }

  fun addMagnet(magnetUri: String): Map<String, Any?> {
    // A null result from the session becomes INVALID_MAGNET, with the link in the message.
    val result = runningSession().addMagnet(magnetUri, null, false)
      ?: throw CodedException("INVALID_MAGNET", "Cannot add magnet link: $magnetUri", null)
    return mapOf("infoHash" to result.infoHash, "name" to result.name)
  }

  /** Takes a path, or a file:// or content:// URI, of a .torrent file. */
  fun addTorrentFile(filePath: String, context: Context): Map<String, Any?> {
    // A plain path such as /sdcard/a.torrent parses with no scheme, so the else branch reads it as
    // a file path.
    val uri = Uri.parse(filePath)
    // A null stream from the resolver, or a path that is not a regular file, yields null, which
    // the elvis turns into NOT_FOUND.
    val bytes =
      when (uri.scheme) {
        "content" -> context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        "file" -> uri.path?.let(::File)?.takeIf { it.isFile }?.readBytes()
        else -> File(filePath).takeIf { it.isFile }?.readBytes()
      } ?: throw CodedException("NOT_FOUND", "Cannot read $filePath", null)
    val result =
      try {
        // The session takes the torrent as base64 without line breaks. Both an
        // IllegalArgumentException and a null result become INVALID_TORRENT.
        runningSession().addTorrentFile(Base64.encodeToString(bytes, Base64.NO_WRAP), null, false)
      } catch (error: IllegalArgumentException) {
        null
      } ?: throw CodedException("INVALID_TORRENT", "Not a valid torrent file: $filePath", null)
    return mapOf("infoHash" to result.infoHash, "name" to result.name)
  }

  fun moveTorrent(hash: String, targetPath: String) {
    runningSession().moveTorrent(hash, targetPath)
    // The event goes out only after moveTorrent returns, and not at all while no emitter is set.
    emitter?.onTorrentMoved(hash, targetPath)
  }

  fun getPiecesBitfield(hash: String): String =
    runningSession().getTorrentStatus(hash)?.pieces
      ?: throw CodedException("NOT_FOUND", "Torrent not found", null)

  /**
   * A link counts as valid exactly when an info hash can be taken from it.
   */
  fun isValidMagnetLink(magnetUri: String): Boolean = getInfoHashFromMagnet(magnetUri) != null

  /**
   * Any exception from parsing yields null, and so does an empty hex string, so callers get either
   * a hash or null.
   */
  fun getInfoHashFromMagnet(magnetUri: String): String? =
    runCatching { TorrentLookup.hashHex(AddTorrentParams.parseMagnetUri(magnetUri).infoHashes) }
      .getOrNull()?.ifEmpty { null }

  /** Reads length bytes at offset of a torrent's file, as base64. */
  fun readFileContent(hash: String, fileIndex: Int, offset: Int, length: Int): String {
    // offset and length go straight into ReadingOptions. As the reader tests show, a range running
    // past the end is cut short, and one starting past the end reads nothing.
    val file = fileOf(hash, fileIndex)
    return file.inputStream().use {
      FileContentReader.readAsString(it, EncodingType.BASE64, ReadingOptions(length = length, position = offset))
    }
  }

  /**
   * Uses only the extension of the file name; the file itself is not opened.
   */
  fun getFileMimeType(hash: String, fileIndex: Int): String = mimeTypeOf(fileOf(hash, fileIndex).name)

  /**
   * Joins the torrent's save path with the file's relative path. An unknown hash or an index
   * missing from the file list gives NOT_FOUND; whether the file exists on disk is not checked.
   */
  private fun fileOf(hash: String, fileIndex: Int): File {
    val session = runningSession()
    val savePath = session.getTorrentStatus(hash)?.savePath
      ?: throw CodedException("NOT_FOUND", "Torrent not found", null)
    // Matches on each entry's index field, not on its position in the list.
    val file = session.getFiles(hash).firstOrNull { it.index == fileIndex }
      ?: throw CodedException("NOT_FOUND", "File not found", null)
    return File(savePath, file.path)
  }

  companion object {
    /**
     * How long a call waits for the connection before raising LocalServiceNotRunningException.
     */
    private const val BIND_TIMEOUT_SECONDS = 10L
    /**
     * How long start waits for the session's success or failure callback.
     */
    private const val START_TIMEOUT_SECONDS = 60L

    /** By the name's extension; application/octet-stream when unknown. */
    fun mimeTypeOf(name: String): String =
      MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
  }
}
