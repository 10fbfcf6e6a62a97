/*
 * Bridges a torrent engine to JavaScript as an Expo module named TorrentEngine. Each declared
 * function either calls the engine returned by requireInitialized directly, or hands a small
 * function object to invokeWithSession, which runs it against the bound service's TorrentSession.
 * Those objects hold the Promise and settle it themselves, resolving with mapped results or null,
 * while SessionErrorCallback turns a thrown error into a SESSION rejection. Every entry point
 * passes through requireInitialized, which also binds the event emitter to this module. File
 * actions find a torrent file under its save path, then open or share it through a FileProvider
 * URI, or copy it to the public Downloads folder on a separate thread with notifications.
 */
package app.torrent.engine

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.torrentengine.dto.AddTorrentArgsDto
import expo.modules.torrentengine.dto.EngineSettingsDto
import expo.modules.torrentengine.dto.FilePriorityDto
import expo.modules.torrentengine.dto.PartialEngineSettingsDto
import expo.modules.torrentengine.dto.TorrentLimitsDto
import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Lets the completion checks below read as bytesCompleted.isAtLeast(length). The comparison itself
 * is done by TorrentStateUtils.isAtLeast.
 */
private fun Long.isAtLeast(other: Long) = TorrentStateUtils.isAtLeast(this, other)

class TorrentEngineModule : Module() {
  // Read again on every access, so each call sees the current React context. requireNotNull throws
  // IllegalArgumentException once that context is gone.
  private val reactContext: Context
    get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("TorrentEngine")

    // Creating the module already obtains the engine and binds the event emitter to this module,
    // so events can reach JS before any function is called.
    OnCreate {
      requireInitialized()
    }

    // The event names come from EngineEvent, so the names declared here are the same ones the
    // engine's events carry.
    Events(
      EngineEvent.Ready.eventName,
      EngineEvent.Error.eventName,
      EngineEvent.DhtStats.eventName,
      EngineEvent.TorrentUpdate.eventName,
      EngineEvent.TorrentAdded.eventName,
      EngineEvent.TorrentRemoved.eventName,
      EngineEvent.TorrentStateChanged.eventName,
    )

    // An AsyncFunction without a Promise parameter resolves with whatever the lambda returns and
    // rejects when it throws. The engine call itself is the result here.
    AsyncFunction("initialize") { request: SaveDirectoryRequestDto ->
      requireInitialized().initialize(request, reactContext)
    }

    AsyncFunction("initializeWithSettings") { request: InitializeWithSettingsRequestDto ->
      requireInitialized().initializeWithSettings(request, reactContext)
    }

    AsyncFunction("shutdown") {
      requireInitialized().shutdown()
    }

    Function("isInitialized") {
      requireInitialized().isInitialized
    }

    Function("getVersion") {
      requireInitialized().version
    }

    AsyncFunction("addMagnet") { magnetUri: String ->
      requireInitialized().addMagnet(magnetUri)
    }

    AsyncFunction("addTorrentFile") { filePath: String ->
      requireInitialized().addTorrentFile(filePath, reactContext)
    }

    // The single hash is wrapped in a list because the session removes torrents in batches. If
    // removeTorrents throws, SessionErrorCallback rejects with code SESSION.
    AsyncFunction("removeTorrent") { hash: String, deleteFiles: Boolean, promise: Promise ->
      invokeWithSession(RemoveTorrentsAction(listOf(hash), deleteFiles, promise), SessionErrorCallback(promise))
    }

    // No onError is passed, so an exception from the session propagates out of the function
    // instead of becoming a SESSION rejection.
    AsyncFunction("getAllTorrentsTyped") { promise: Promise ->
      invokeWithSession(GetAllTorrentsFunction(promise))
    }

    AsyncFunction("setTorrentLimitsTyped") { hash: String, limits: TorrentLimitsDto, promise: Promise ->
      invokeWithSession(TorrentLimitsAction(hash, limits, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("getTorrentFilesTyped") { hash: String, promise: Promise ->
      invokeWithSession(GetTorrentFilesFunction(promise, hash))
    }

    // Despite the name, this resolves with the torrent's peers, each mapped by
    // TorrentMapper.toPeerMap. Trackers come from getTrackersTyped.
    AsyncFunction("getTorrentTrackersTyped") { hash: String, promise: Promise ->
      invokeWithSession(GetTorrentTrackersFunction(promise, hash))
    }

    AsyncFunction("getTorrentTyped") { hash: String, promise: Promise ->
      invokeWithSession(GetTorrentFunction(hash, promise))
    }

    AsyncFunction("pauseTorrent") { hash: String, promise: Promise ->
      invokeWithSession(PauseTorrentsAction(listOf(hash), promise), SessionErrorCallback(promise))
    }

    AsyncFunction("resumeTorrent") { hash: String, promise: Promise ->
      invokeWithSession(ResumeTorrentsAction(listOf(hash), promise), SessionErrorCallback(promise))
    }

    AsyncFunction("recheckTorrent") { hash: String, promise: Promise ->
      invokeWithSession(RecheckTorrentsAction(listOf(hash), promise), SessionErrorCallback(promise))
    }

    // Goes straight to the engine rather than through the session, so it does not need a running
    // service session.
    AsyncFunction("moveTorrent") { hash: String, targetPath: String ->
      requireInitialized().moveTorrent(hash, targetPath)
    }

    AsyncFunction("updateFilePriorities") { hash: String, priorities: List<FilePriorityDto>, promise: Promise ->
      invokeWithSession(FilePrioritiesAction(hash, priorities, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("getPiecesBitfield") { hash: String ->
      requireInitialized().getPiecesBitfield(hash)
    }

    // Calls the resolver directly with a possibly null session instead of using invokeWithSession.
    // With no bound service it resolves with the default zero stats rather than throwing
    // LocalServiceNotRunningException.
    AsyncFunction("getGlobalSessionStats") { promise: Promise ->
      SessionStatsResolver(promise, this@TorrentEngineModule).invoke(requireInitialized().session)
    }

    Function("isValidMagnetLink") { magnetUri: String ->
      requireInitialized().isValidMagnetLink(magnetUri)
    }

    AsyncFunction("getDownloadDirectory") {
      requireInitialized().downloadDirectory
    }

    Function("getInfoHashFromMagnet") { magnetUri: String ->
      requireInitialized().getInfoHashFromMagnet(magnetUri)
    }

    AsyncFunction("readFileContent") { hash: String, fileIndex: Int, offset: Int, length: Int ->
      requireInitialized().readFileContent(hash, fileIndex, offset, length)
    }

    Function("getFileMimeType") { hash: String, fileIndex: Int ->
      requireInitialized().getFileMimeType(hash, fileIndex)
    }

    // Open, open-folder, share and export pass this module in, so the function objects can use
    // findFileInTorrent, buildDocumentUri, mimeTypeOf and copyFilesToDownloads.
    AsyncFunction("openFileTyped") { hash: String, fileIndex: Int, promise: Promise ->
      invokeWithSession(OpenFileFunction(this@TorrentEngineModule, hash, fileIndex, promise, reactContext))
    }

    AsyncFunction("openFolderTyped") { hash: String, promise: Promise ->
      invokeWithSession(ExportExistingFilesFunction(hash, promise, this@TorrentEngineModule, reactContext))
    }

    AsyncFunction("shareFileTyped") { hash: String, fileIndex: Int, promise: Promise ->
      invokeWithSession(ShareFileFunction(hash, promise, this@TorrentEngineModule, fileIndex, reactContext))
    }

    AsyncFunction("exportFileTyped") { hash: String, fileIndex: Int, promise: Promise ->
      invokeWithSession(ExportFileFunction(hash, promise, this@TorrentEngineModule, fileIndex, reactContext))
    }

    AsyncFunction("updateSettings") { settings: PartialEngineSettingsDto, promise: Promise ->
      invokeWithSession(UpdateSettingsAction(settings, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("getSettings") { promise: Promise ->
      invokeWithSession(SettingsResolver(promise), SessionErrorCallback(promise))
    }

    // Works through the service binder instead of invokeWithSession, so it does not require an
    // existing session. StartEngineAction settles the promise through the start callbacks.
    AsyncFunction("startEngine") { settings: EngineSettingsDto, promise: Promise ->
      requireInitialized().withBinder(StartEngineAction(settings, promise))
    }

    // An unrecognised kind resolves with null. A missing uri or metainfo rejects with code ARG
    // inside AddTorrentResolver.
    AsyncFunction("addTorrent") { args: AddTorrentArgsDto, promise: Promise ->
      invokeWithSession(AddTorrentResolver(args, promise), SessionErrorCallback(promise))
    }

    // These batch actions take the whole hash list from JS unchanged. Unlike pause or resume, they
    // do not wrap a single hash.
    AsyncFunction("forceResumeTorrents") { hashes: List<String>, promise: Promise ->
      invokeWithSession(ForceResumeTorrentsAction(hashes, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("reannounceTorrents") { hashes: List<String>, promise: Promise ->
      invokeWithSession(ReannounceTorrentsAction(hashes, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("setQueuePosition") { hash: String, position: Int, promise: Promise ->
      invokeWithSession(QueuePositionAction(hash, position, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("renameFile") { hash: String, oldPath: String, newName: String, promise: Promise ->
      invokeWithSession(RenameFileAction(hash, oldPath, newName, promise), SessionErrorCallback(promise))
    }

    AsyncFunction("getTrackersTyped") { hash: String, promise: Promise ->
      invokeWithSession(TrackerListResolver(hash, promise), SessionErrorCallback(promise))
    }
  }

  // Every call goes through here, so the emitter is bound again to this module on each invocation,
  // not only in OnCreate.
  private fun requireInitialized(): TorrentEngine {
    val engine = TorrentRuntime.getInstance(reactContext)
    EngineEventEmitter.bind(engine, this)
    return engine
  }

  /**
   * Runs action with the bound service's session. Without one it throws
   * LocalServiceNotRunningException; a failure of the action goes to onError where one is given.
   */
  @JvmName("invokeWithSessionFunction")
  private fun invokeWithSession(action: Function1<TorrentSession, Unit>) = invokeWithSession({ action.invoke(it) })

  // The missing-session exception is thrown before the try, so onError never sees it. Only
  // failures inside action are routed.
  private fun invokeWithSession(action: (TorrentSession) -> Unit, onError: ((Throwable) -> Unit)? = null) {
    val session = requireInitialized().session ?: throw LocalServiceNotRunningException()
    try {
      action(session)
    } catch (error: Throwable) {
      // onError returns Unit, which is non-null, so the elvis operator rethrows only when no
      // onError was supplied. Otherwise the error is considered handled.
      onError?.invoke(error) ?: throw error
    }
  }

  /** The file at index under the torrent's save path, or null for an unknown torrent or index. */
  fun findFileInTorrent(session: TorrentSession, hash: String, index: Int): File? {
    // Both the torrent status and a file entry with the matching index must exist, or the result
    // is null.
    val torrent = session.getTorrentStatus(hash) ?: return null
    val file = session.getFiles(hash).firstOrNull { it.index == index } ?: return null
    // Joins the save path with the file's relative path. For example, savePath "/sdcard/Download"
    // and path "Album/01.mp3" give "/sdcard/Download/Album/01.mp3". Existence is not checked here,
    // which is why callers test isFile.
    return File(torrent.savePath, file.path)
  }

  /**
   * Copies files (relative path to source) into the public Downloads folder, in a folder named
   * after the torrent, with export progress, complete and failed notifications. Resolves with
   * that folder's path.
   */
  fun copyFilesToDownloads(context: Context, name: String, files: List<Pair<String, File>>, promise: Promise) {
    // The channels are created before the first notify, so progress, complete and failed
    // notifications all have a channel to post to.
    val helper = NotificationHelper(context).also { it.createNotificationChannels() }
    // The manager may be null. Every notify uses ?. so the copy still runs without notifications.
    val manager = context.getSystemService(NotificationManager::class.java)
    // Masking clears the sign bit so the id is never negative. For example, hashCode -5
    // (0xFFFFFFFB) becomes 2147483643. The same name always gives the same id, so each
    // notification replaces the one before it.
    val notificationId = name.hashCode() and 0x7fffffff
    try {
      // The target folder is never created directly. It appears through the mkdirs call on each
      // destination's parent, so an empty list resolves with a path that was never created.
      val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
      // The total is summed from the source lengths before copying. For example, files of 300 and
      // 700 bytes give 1000.
      val totalBytes = files.sumOf { it.second.length() }
      var written = 0L
      // Progress is posted after each whole file, not during a copy. With the 300 and 700 byte
      // files, the notifications show 1/2 at 300/1000 and then 2/2 at 1000/1000.
      files.forEachIndexed { i, (path, source) ->
        val destination = File(target, path).also { it.parentFile?.mkdirs() }
        // use closes both streams even when copying throws. copyTo returns the number of bytes it
        // copied, which is added to written. An existing destination file is truncated and
        // overwritten.
        source.inputStream().use { input ->
          destination.outputStream().use { output -> written += input.copyTo(output) }
        }
        manager?.notify(
          notificationId,
          helper.buildExportProgressNotification(name, source.name, i + 1, files.size, written, totalBytes),
        )
      }
      manager?.notify(notificationId, helper.buildExportCompleteNotification(name, files.size))
      promise.resolve(target.absolutePath)
    } catch (error: Throwable) {
      manager?.notify(notificationId, helper.buildExportFailedNotification(name, error.message ?: "Export failed"))
      promise.reject(CodedException("EXPORT_FAILED", error.message ?: "Failed to export files", error))
    }
  }

  // The authority must match a FileProvider declared with packageName plus ".fileprovider".
  // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
  // paths, and the callers catch this inside their try blocks.
  fun buildDocumentUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

  // The MIME type is chosen from the file name alone, by TorrentEngine's mimeTypeOf.
  fun mimeTypeOf(file: File): String = TorrentEngine.mimeTypeOf(file.name)

  companion object {
    /** The stats that answer while no session runs: all counts and rates zero. */
    fun getDefaultStats(module: TorrentEngineModule): Map<String, Any?> =
      TorrentMapper.toSessionStatsMap(TorrentMapper.emptyStats()) as Map<String, Any?>
  }

  // Resolves with every torrent summary from the session, each converted by toTorrentSummaryMap.
  // The list is empty when there are no torrents.
  private class GetAllTorrentsFunction(
    private val promise: Promise,
  ) : Function1<TorrentSession, Unit> {
    override fun invoke(session: TorrentSession) {
      val torrents = session.getTorrents().map(TorrentMapper::toTorrentSummaryMap)
      promise.resolve(torrents)
    }
  }

  class NoOpFunction : Function0<Unit> {
    override fun invoke() {
      this.doNothing()
    }

    fun doNothing() {}
  }

  // Resolves with the torrent's files, each mapped by TorrentMapper.toFileInfoMap.
  private class GetTorrentFilesFunction(
    private val promise: Promise,
    private val hash: String,
  ) : Function1<TorrentSession, Unit> {
    override fun invoke(session: TorrentSession) {
      val files = session.getFiles(hash).map(TorrentMapper::toFileInfoMap)
      promise.resolve(files)
    }
  }

  private class GetTorrentTrackersFunction(
    private val promise: Promise,
    private val hash: String,
  ) : Function1<TorrentSession, Unit> {
    override fun invoke(session: TorrentSession) {
      val peers = session.getPeers(hash).map(TorrentMapper::toPeerMap)
      promise.resolve(peers)
    }
  }

  private class GetTorrentFunction(
    private val hash: String,
    private val promise: Promise,
  ) : Function1<TorrentSession, Unit> {
    override fun invoke(session: TorrentSession) {
      // An unknown hash resolves with null instead of rejecting.
      promise.resolve(session.getTorrentStatus(hash)?.let(TorrentMapper::toTorrentMap))
    }
  }

  private class ExportFileFunction(
    private val hash: String,
    private val promise: Promise,
    private val module: TorrentEngineModule,
    private val index: Int,
    private val context: Context,
  ) : Function1<TorrentSession, Unit> {
    /**
     * The checks run in order: torrent exists, file is complete, file is on disk. Each failure
     * rejects and returns, so the promise is settled exactly once.
     */
    override fun invoke(session: TorrentSession) {
      val torrent = session.getTorrentStatus(hash)
      if (torrent == null) {
        promise.reject(CodedException("NOT_FOUND", "Torrent not found", null))
        return
      }

      val file = session.getFiles(hash).firstOrNull { it.index == index }
      // An unknown index also reports INCOMPLETE_FILE, because a null file fails this check before
      // the completion test.
      if (file == null || !file.bytesCompleted.isAtLeast(file.length)) {
        promise.reject(CodedException("INCOMPLETE_FILE", "File is not fully downloaded", null))
        return
      }

      // Looks up the status and file list again to build the on-disk path under the torrent's save
      // path.
      val fileEntry = module.findFileInTorrent(session, hash, index)
      if (fileEntry == null || !fileEntry.isFile) {
        promise.reject(CodedException("NOT_FOUND", "File is not available", null))
        return
      }

      // A torrent with an empty name uses its hash as the Downloads folder name.
      val torrentName = torrent.name.ifEmpty { hash }
      // The copy runs on a new thread, so invoke returns at once. The promise is settled later by
      // copyFilesToDownloads.
      Thread(ExportFileTask(module, context, torrentName, fileEntry, promise)).start()
    }

    private class ExportFileTask(
      private val module: TorrentEngineModule,
      private val context: Context,
      private val name: String,
      private val file: File,
      private val promise: Promise,
    ) : Runnable {
      override fun run() {
        // The relative path is just the file name, so the file lands directly inside the
        // torrent-named folder rather than in its nested torrent path.
        module.copyFilesToDownloads(
          context,
          name,
          listOf(file.name to file),
          promise,
        )
      }
    }
  }

  private class ExportExistingFilesFunction(
    private val hash: String,
    private val promise: Promise,
    private val module: TorrentEngineModule,
    private val context: Context,
  ) : Function1<TorrentSession, Unit> {
    /**
     * Exports every listed file that exists on disk, whether or not it is complete. Only existence
     * is tested, not bytesCompleted.
     */
    override fun invoke(session: TorrentSession) {
      val torrent = session.getTorrentStatus(hash)
      if (torrent == null) {
        promise.reject(CodedException("NOT_FOUND", "Torrent not found", null))
        return
      }

      val files = session.getFiles(hash)
      if (files.isEmpty()) {
        promise.reject(CodedException("NO_FILES", "Torrent has no files", null))
        return
      }

      val torrentName = torrent.name.ifEmpty { hash }
      val rootPath = torrent.savePath
      // Keep only the files that are already present under the save path, keyed by their relative path.
      val existingFiles = files.mapNotNull { file ->
        val fileEntry = File(rootPath, file.path)
        if (!fileEntry.exists()) null else Pair(file.path, fileEntry)
      }
      // A torrent whose files are all missing rejects here, before any thread or notification is
      // started.
      if (existingFiles.isEmpty()) {
        promise.reject(CodedException("NO_FILES", "No files exist on disk", null))
        return
      }

      // Each pair keeps the file's relative path, so copyFilesToDownloads recreates the torrent's
      // folder layout under Downloads.
      Thread(ExportFilesTask(module, context, torrentName, existingFiles, promise)).start()
    }

    private class ExportFilesTask(
      private val module: TorrentEngineModule,
      private val context: Context,
      private val name: String,
      private val files: List<Pair<String, File>>,
      private val promise: Promise,
    ) : Runnable {
      override fun run() {
        module.copyFilesToDownloads(context, name, files, promise)
      }
    }
  }

  private class ShareFileFunction(
    private val hash: String,
    private val promise: Promise,
    private val module: TorrentEngineModule,
    private val index: Int,
    private val context: Context,
  ) : Function1<TorrentSession, Unit> {
    /**
     * Unlike the export paths, there is no torrent-status check first. A missing file entry is
     * reported as INCOMPLETE_FILE.
     */
    override fun invoke(session: TorrentSession) {
      val file = session.getFiles(hash).firstOrNull { it.index == index }
      if (file == null || !file.bytesCompleted.isAtLeast(file.length)) {
        promise.reject(CodedException("INCOMPLETE_FILE", "File is not fully downloaded", null))
        return
      }

      val fileEntry = module.findFileInTorrent(session, hash, index)
      if (fileEntry == null || !fileEntry.isFile) {
        promise.reject(CodedException("NOT_FOUND", "File is not available yet", null))
        return
      }

      try {
        val uri = module.buildDocumentUri(context, fileEntry)
        // ACTION_SEND carries the content URI in EXTRA_STREAM, and the type comes from the file
        // name.
        val shareIntent = Intent(Intent.ACTION_SEND)
          .setType(module.mimeTypeOf(fileEntry))
          .putExtra(Intent.EXTRA_STREAM, uri)
        // Setting clipData lets FLAG_GRANT_READ_URI_PERMISSION apply to the URI, so the receiving
        // app can read the file.
        shareIntent.clipData = ClipData.newRawUri(fileEntry.name, uri)
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, which is why both this intent and the chooser carry it.
        shareIntent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        context.startActivity(
          Intent.createChooser(shareIntent, "Share file").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Resolves with true once the chooser is launched, not when the user actually shares.
        promise.resolve(true)
      } catch (error: Throwable) {
        promise.reject(CodedException("SHARE_FILE_FAILED", error.message ?: "Failed to share file", error))
      }
    }
  }

  private class OpenFileFunction(
    private val module: TorrentEngineModule,
    private val hash: String,
    private val index: Int,
    private val promise: Promise,
    private val context: Context,
  ) : Function1<TorrentSession, Unit> {
    /**
     * Unlike share and export, there is no completion check, so a partly downloaded file can be
     * opened as long as it exists as a file.
     */
    override fun invoke(session: TorrentSession) {
      val fileEntry = module.findFileInTorrent(session, hash, index)
      if (fileEntry == null || !fileEntry.isFile) {
        promise.reject(CodedException("NOT_FOUND", "File is not available yet", null))
        return
      }

      try {
        val uri = module.buildDocumentUri(context, fileEntry)
        // setDataAndType sets both values together, because calling setData and setType separately
        // would each clear the other.
        val intent = Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, module.mimeTypeOf(fileEntry))
        intent.clipData = ClipData.newRawUri(fileEntry.name, uri)
        intent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        context.startActivity(
          Intent.createChooser(intent, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        promise.resolve(true)
      } catch (error: Throwable) {
        promise.reject(CodedException("OPEN_FILE_FAILED", error.message ?: "Failed to open file", error))
      }
    }
  }

  class StartEngineAction(
    private val settings: EngineSettingsDto,
    private val promise: Promise,
  ) : (ServiceBinder) -> Unit {
    /**
     * The promise is settled by whichever callback the service calls: StartSuccessCallback
     * resolves with null, and StartErrorCallback rejects with code START_ENGINE.
     */
    override fun invoke(binder: ServiceBinder) {
      binder.getService().startEngine(
        settings,
        StartSuccessCallback(promise),
        StartErrorCallback(promise),
      )
    }
  }

  class TorrentLimitsAction(
    private val torrentId: String,
    private val limits: TorrentLimitsDto,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    /**
     * Resolves with null only after setTorrentLimits returns. A throw skips resolve and reaches
     * the SessionErrorCallback passed by the caller.
     */
    override fun invoke(session: TorrentSession) {
      session.setTorrentLimits(torrentId, limits)
      promise.resolve(null)
    }
  }

  class FilePrioritiesAction(
    private val torrentId: String,
    private val priorities: List<FilePriorityDto>,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    /**
     * The priorities are set on the torrent's files, then the promise resolves with null.
     */
    override fun invoke(session: TorrentSession) {
      session.setFilePriorities(torrentId, priorities)
      promise.resolve(null)
    }
  }

  // typeOf is reified at compile time, so the KType it builds is the non-nullable String type.
  object StringTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<String>()
  }

  class QueuePositionAction(
    private val torrentId: String,
    private val position: Int,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // If setQueuePosition throws, resolve is skipped and the caller's SessionErrorCallback
      // rejects with code SESSION.
      session.setQueuePosition(torrentId, position)
      promise.resolve(null)
    }
  }

  object IntTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
  }

  class TrackerListResolver(
    private val torrentId: String,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    /**
     * Each tracker of the torrent is turned into a map, and the list resolves the promise.
     */
    override fun invoke(session: TorrentSession) {
      val trackers = session.getTrackers(torrentId)
      promise.resolve(trackers.map { TorrentMapper.toTrackerMap(it) })
    }
  }

  object BooleanTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
  }

  object AddTorrentTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<AddTorrentArgsDto>()
  }

  class AddTorrentResolver(
    private val dto: AddTorrentArgsDto,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    /**
     * An unrecognised kind yields a null result, so the promise resolves with null rather than
     * rejecting.
     */
    override fun invoke(session: TorrentSession) {
      val result = when (dto.kind) {
        "magnet" -> {
          val uri = dto.uri
          // A null or blank uri rejects and returns before promise.resolve, so
          // the promise is answered only once.
          if (uri.isNullOrBlank()) { promise.reject(CodedException("ARG", "magnet uri required", null)); return }
          // paused == true maps a null paused flag to false.
          session.addMagnet(uri, dto.downloadDir, dto.paused == true)
        }
        "metainfo" -> {
          val bytes = dto.bencoded
          // The metainfo arrives as a string in bencoded and is passed to addTorrentFile as is. A
          // null or blank value rejects with code ARG and returns before resolve.
          if (bytes.isNullOrBlank()) { promise.reject(CodedException("ARG", "metainfo required", null)); return }
          session.addTorrentFile(bytes, dto.downloadDir, dto.paused == true)
        }
        else -> null
      }
      // Resolves with only the new torrent's infoHash and name, or with null when the kind was not
      // handled.
      promise.resolve(
        result?.let {
          mapOf(
            "infoHash" to it.infoHash,
            "name" to it.name,
          )
        },
      )
    }
  }

  // Because typeOf is reified, the element type String is kept inside the List type argument.
  object StringListTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<List<String>>()
  }

  class UpdateSettingsAction(
    private val settings: PartialEngineSettingsDto,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // A partial settings object is handed on whole. Resolve is reached only if updateSettings
      // returns without throwing.
      session.updateSettings(settings)
      promise.resolve(null)
    }
  }

  class RenameFileAction(
    private val torrentId: String,
    private val oldPath: String,
    private val newName: String,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Renames oldPath to newName within the torrent. A failure skips resolve and goes to the
      // caller's SessionErrorCallback.
      session.renameTorrentFile(torrentId, oldPath, newName)
      promise.resolve(null)
    }
  }

  class SettingsResolver(
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Reads the session's current settings and resolves with the map built by
      // TorrentMapper.toSettingsMap.
      promise.resolve(TorrentMapper.toSettingsMap(session.getSettings()))
    }
  }

  object EngineSettingsTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<EngineSettingsDto>()
  }

  class SessionStatsResolver(
    private val promise: Promise,
    private val module: TorrentEngineModule,
  ) : (TorrentSession?) -> Unit {
    override fun invoke(session: TorrentSession?) {
      // Both conditions are required: a session that exists but is not running also falls through
      // to the default stats.
      if (session != null && session.isRunning()) {
        promise.resolve(TorrentMapper.toSessionStatsMap(session.getStats()))
        return
      }
      // No running session: answer with the module's default stats
      promise.resolve(getDefaultStats(module))
    }
  }

  object StringArgTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<String>()
  }

  object StringValueTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<String>()
  }

  object StringParamTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<String>()
  }

  object StringListArgTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<List<String>>()
  }

  class SessionErrorCallback(
    private val promise: Promise,
  ) : (Throwable) -> Unit {
    /**
     * Every session failure rejects with code SESSION, using the error's message or "session
     * error" when the message is null.
     */
    override fun invoke(e: Throwable) {
      promise.reject(CodedException("SESSION", e.message ?: "session error", e))
    }
  }

  class StartSuccessCallback(
    private val promise: Promise,
  ) : () -> Unit {
    override fun invoke() {
      // Resolves with null. JS receives no value when the engine starts.
      promise.resolve(null)
    }
  }

  class ReannounceTorrentsAction(
    private val torrentIds: List<String>,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Sends the whole list in one call. A throw leaves the promise to the caller's
      // SessionErrorCallback.
      session.reannounceTorrents(torrentIds)
      promise.resolve(null)
    }
  }

  class ForceResumeTorrentsAction(
    private val torrentIds: List<String>,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Force-resumes every listed torrent in one call, then resolves with null.
      session.forceResumeTorrents(torrentIds)
      promise.resolve(null)
    }
  }

  class RecheckTorrentsAction(
    private val torrentIds: List<String>,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Rechecks each listed torrent in one call. Resolve runs only if recheckTorrents returns
      // normally.
      session.recheckTorrents(torrentIds)
      promise.resolve(null)
    }
  }

  class StartErrorCallback(
    private val promise: Promise,
  ) : (Throwable) -> Unit {
    /**
     * Start failures use their own code, START_ENGINE, so JS can tell them apart from SESSION
     * errors.
     */
    override fun invoke(e: Throwable) {
      promise.reject(CodedException("START_ENGINE", e.message ?: "Failed to start", e))
    }
  }

  class PauseTorrentsAction(
    private val torrentIds: List<String>,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Pauses the listed torrents, then resolves with null.
      session.pauseTorrents(torrentIds)
      promise.resolve(null)
    }
  }

  class ResumeTorrentsAction(
    private val torrentIds: List<String>,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    override fun invoke(session: TorrentSession) {
      // Resumes the listed torrents, then resolves with null. A throw is routed to the caller's
      // onError.
      session.resumeTorrents(torrentIds)
      promise.resolve(null)
    }
  }

  class RemoveTorrentsAction(
    private val torrentIds: List<String>,
    private val deleteFiles: Boolean,
    private val promise: Promise,
  ) : (TorrentSession) -> Unit {
    /**
     * deleteFiles is passed unchanged as the second argument of removeTorrents.
     */
    override fun invoke(session: TorrentSession) {
      session.removeTorrents(torrentIds, deleteFiles)
      promise.resolve(null)
    }
  }

  // Type providers for the arguments of the module's functions.
  object StringType2 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object PromiseType5 : Function0<KType> {
    /**
     * typeOf<Promise>() builds a non-nullable KType for Expo's Promise class.
     */
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object FilePriorityDtoListType : Function0<KType> {
    /**
     * The List element type FilePriorityDto is kept in the KType because typeOf is reified.
     */
    override fun invoke(): KType {
      return typeOf<List<FilePriorityDto>>()
    }
  }

  object StringType3 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object PromiseType6 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringType4 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object StringType5 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object PromiseType7 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringType6 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object PromiseType8 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object IntType : Function0<KType> {
    /**
     * Returns the non-nullable KType for Int, built at compile time by the reified typeOf.
     */
    override fun invoke(): KType {
      return typeOf<Int>()
    }
  }

  object StringType7 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object PromiseType9 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringType8 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object IntType2 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Int>()
    }
  }

  object PromiseType10 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringType9 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object IntType3 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Int>()
    }
  }

  object StringType10 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object StringListType : Function0<KType> {
    /**
     * Both the List type and its String element appear in the resulting KType.
     */
    override fun invoke(): KType {
      return typeOf<List<String>>()
    }
  }

  object PromiseType : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringListType2 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<List<String>>()
    }
  }

  object PromiseType2 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringListType3 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<List<String>>()
    }
  }

  object PromiseType3 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object StringListType4 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<List<String>>()
    }
  }

  object StringType : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<String>()
    }
  }

  object PartialEngineSettingsDtoType : Function0<KType> {
    /**
     * Returns the KType of PartialEngineSettingsDto, the same type updateSettings accepts.
     */
    override fun invoke(): KType {
      return typeOf<PartialEngineSettingsDto>()
    }
  }

  object PromiseType4 : Function0<KType> {
    override fun invoke(): KType {
      return typeOf<Promise>()
    }
  }

  object TorrentLimitsDtoType : Function0<KType> {
    /**
     * Returns the KType of TorrentLimitsDto, the same type setTorrentLimitsTyped accepts.
     */
    override fun invoke(): KType {
      return typeOf<TorrentLimitsDto>()
    }
  }
}
