/*
 * Runs a libtorrent session through libtorrent4j's SessionManager and keeps its torrents on disk
 * under the app's files directory: a .torrent copy and a .fastresume file per torrent, a session
 * state blob, the engine settings, and a TorrentStateIndex entry per torrent holding its name,
 * save path, running flag and completion-notified flag. start loads the index and settings, starts
 * the session with the alert listener and re-adds every stored torrent. The public operations then
 * look up handles by info hash and keep the index in step, saving it after each change. Alerts
 * drive completion notices, resume-data files and the two-stage magnet flow. In that flow a magnet
 * is added into a metadata directory with upload mode on and every file unwanted; once metadata
 * arrives, its storage is moved to the download directory and its real run state is applied.
 */
package app.torrent.engine

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import app.dto.AddTorrentResultDto
import app.dto.FileDto
import app.dto.PeerDto
import app.dto.TorrentDetailDto
import app.dto.TorrentDto
import app.dto.TorrentStats
import app.dto.TrackerDto
import app.torrent.engine2.EngineSettingsStore
import app.torrent.engine2.PersistenceFiles
import app.torrent.engine2.TorrentEntry
import app.torrent.engine2.TorrentLookup
import app.torrent.engine2.TorrentStateIndex
import expo.modules.torrentengine.dto.EngineSettingsDto
import expo.modules.torrentengine.dto.FilePriorityDto
import expo.modules.torrentengine.dto.PartialEngineSettingsDto
import expo.modules.torrentengine.dto.TorrentLimitsDto
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.MoveFlags
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.Vectors
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.MetadataReceivedAlert
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.alerts.StorageMovedAlert
import org.libtorrent4j.alerts.StorageMovedFailedAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert
import org.libtorrent4j.swig.add_torrent_params
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.libtorrent
import org.libtorrent4j.swig.session_handle
import org.libtorrent4j.swig.torrent_flags_t

/**
 * libtorrent's default_dont_download flag (bit 23), which libtorrent4j 2.0.6 does not name: files
 * of a torrent added with it start at priority 0.
 */
private val DEFAULT_DONT_DOWNLOAD: torrent_flags_t = torrent_flags_t.from_int(1 shl 23)

/**
 * Reports "torrentError" and "torrentFinished" events through onEvent. appContext supplies the
 * files directory, the notification service and the download directory. index is lateinit and is
 * set only in start, so any method that reaches it needs start to have run once.
 */
class TorrentSession(
    private val appContext: Context,
    private val onEvent: (eventName: String, body: Map<String, Any?>) -> Unit,
) {
    // Root of all persisted engine state, inside the app's private files directory.
    private val engineDir = File(appContext.filesDir, "torrent-engine")
    // Written by saveState and read back in start into SessionParams; an unreadable blob falls
    // back to default SessionParams.
    private val sessionFile = File(engineDir, "session.dat")
    // Holds <infoHash>.torrent copies written by addTorrentFile and removed by removeTorrents;
    // restoreTorrent prefers these over the other sources.
    private val torrentsDir = File(engineDir, "torrents")
    // Holds <infoHash>.fastresume files written by onSaveResumeData, keyed by the handle's own
    // info hash.
    private val resumeDir = File(engineDir, "resume")
    // Backing file of index, loaded in start and rewritten by every index.save() call.
    private val stateFile = File(engineDir, "state.json")

    // Keyed by info hash as returned by TorrentLookup; alert handlers and public methods both read
    // and write it.
    private lateinit var index: TorrentStateIndex

    // Set to true only after sessionManager.start returns, and back to false in stop before the
    // session is stopped, so findHandle and the add methods refuse work outside that window.
    @Volatile
    private var started = false

    // One manager for the object's lifetime; start and stop drive it, and every handle comes from
    // it.
    private val sessionManager = SessionManager()

    // Always replaced as a whole with a validated value, never mutated in place, so readers see
    // either the old settings or the new ones.
    @Volatile
    private var settings: EngineSettingsDto = EngineSettingsDto()

    // Latches for synchronous-ish waiting during save/remove
    private val resumeLatch = AtomicReference<CountDownLatch?>()
    // Only one latch is held at a time; every TORRENT_REMOVED alert counts down whichever latch is
    // set, whichever removal caused it.
    private val removeLatch = AtomicReference<CountDownLatch?>()
    // Info hash to the run state to apply once a metadata-stage storage move completes. Only
    // onMetadataReceived adds to it, so STORAGE_MOVED alerts from moveTorrent find nothing here
    // and are ignored.
    private val pendingMoves = ConcurrentHashMap<String, PendingStorageMove>()

    // ---------------------------------------------------------------
    // Listener
    // ---------------------------------------------------------------

    private val alertListener: AlertListener = object : AlertListener {
        // The session delivers only these alert types to this listener; a new case in alert() also
        // needs its type listed here.
        override fun types(): IntArray = intArrayOf(
            AlertType.TORRENT_FINISHED.swig(),
            AlertType.SAVE_RESUME_DATA.swig(),
            AlertType.SAVE_RESUME_DATA_FAILED.swig(),
            AlertType.TORRENT_ERROR.swig(),
            AlertType.FILE_ERROR.swig(),
            AlertType.METADATA_RECEIVED.swig(),
            AlertType.TORRENT_REMOVED.swig(),
            AlertType.STORAGE_MOVED.swig(),
            AlertType.STORAGE_MOVED_FAILED.swig(),
        )

        // Dispatches each alert to its handler; the latch cases count down directly so that
        // waiters in saveAllResumeData and removeTorrents are released.
        override fun alert(alert: Alert<*>) {
            when (alert.type()) {
                AlertType.TORRENT_FINISHED -> onTorrentFinished(alert as TorrentFinishedAlert)
                AlertType.SAVE_RESUME_DATA -> onSaveResumeData(alert as SaveResumeDataAlert)
                // A failed save still counts down, so a waiting saveAllResumeData does not sit out
                // the full timeout for that torrent.
                AlertType.SAVE_RESUME_DATA_FAILED -> resumeLatch.get()?.countDown()
                AlertType.TORRENT_ERROR -> {
                    // A failure to read the message becomes an empty string; the event carries an
                    // empty infoHash because this branch never reads the handle.
                    val msg = try { alert.message() } catch (_: Throwable) { "" }
                    onEvent("torrentError", mapOf("infoHash" to "", "message" to (msg ?: "")))
                }
                AlertType.FILE_ERROR -> {
                    val msg = try { alert.message() } catch (_: Throwable) { "" }
                    Log.w("TorrentEngine/Session", "File error: $msg")
                    onEvent("torrentError", mapOf("infoHash" to "", "message" to (msg ?: "")))
                }
                AlertType.METADATA_RECEIVED -> onMetadataReceived(alert as MetadataReceivedAlert)
                AlertType.TORRENT_REMOVED -> removeLatch.get()?.countDown()
                AlertType.STORAGE_MOVED -> onStorageMoved(alert as StorageMovedAlert)
                AlertType.STORAGE_MOVED_FAILED -> onStorageMovedFailed(alert as StorageMovedFailedAlert)
                else -> {}
            }
        }
    }

    // ---------------------------------------------------------------
    // Alert handlers
    // ---------------------------------------------------------------

    private fun onTorrentFinished(alert: TorrentFinishedAlert) {
        // Handles a completion: queues a resume-data save, marks the torrent as running for the
        // next start, posts at most one notification per completion, and emits torrentFinished.
        val handle = alert.handle()
        val ih = TorrentLookup.handleInfoHash(handle)
        val st = handle.status(TorrentMapper.statusFlags())
        // The helper decides from the metadata flag, the finished flag and the wanted and done
        // byte counts. When it rejects the alert, nothing is saved, notified or emitted.
        if (!TorrentStateUtils.canResumeAfterMove(st.hasMetadata(), st.isFinished, st.totalWanted(), st.totalWantedDone())) {
            Log.d("TorrentEngine/Session", "Ignored premature finished alert for $ih")
            return
        }
        // The name falls back to the info hash when the status reports none.
        val name = (st.name() ?: "").ifEmpty { ih }

        // SAVE_INFO_DICT puts the info dictionary into the resume data, so the .fastresume alone
        // can restore a torrent that has no .torrent file in torrentsDir.
        handle.saveResumeData(TorrentHandle.SAVE_INFO_DICT)

        // A finished torrent is recorded as running, so restoreTorrent leaves it unpaused on the
        // next start.
        index.setWasRunning(ih, true)
        val entry = index.getEntry(ih)
        // Notify only once per completion; notification failures are not fatal
        if (entry == null || !entry.completedNotified) {
            try {
                val notifHelper = NotificationHelper(appContext)
                notifHelper.createNotificationChannels()
                val nm = appContext.getSystemService(NotificationManager::class.java)
                // The id is the hash string's hashCode with the sign bit cleared, so the same
                // torrent always reuses one non-negative id. For example, a hashCode of -5 gives
                // 2147483643.
                nm?.notify(ih.hashCode() and 0x7fffffff, notifHelper.buildFinishedNotification(name))
            } catch (e: Throwable) {
                Log.w("TorrentEngine/Session", "Failed to post finished notification: ${e.message}")
            }
            // With no index entry, no flag is recorded, so a later finished alert for the same
            // hash posts again.
            if (entry != null) {
                index.putEntry(entry.copy(completedNotified = true))
            }
        }

        // Saved even when no entry changed, because setWasRunning above has already altered the
        // index.
        index.save()
        onEvent("torrentFinished", mapOf("infoHash" to ih, "name" to name))
    }

    // Serializes the alert's params into bencoded resume data and writes them atomically to
    // <infoHash>.fastresume. The finally block counts down once per alert, whether the write
    // succeeded, the params were null or an exception was logged.
    private fun onSaveResumeData(alert: SaveResumeDataAlert) {
        val handle = alert.handle()
        val ih = TorrentLookup.handleInfoHash(handle)
        try {
            val params = alert.params()
            if (params != null) {
                val nativeParams = params.swig()
                val buf = libtorrent.write_resume_data_buf_ex(nativeParams)
                val bytes = Vectors.byte_vector2bytes(buf)
                val resumeFile = File(resumeDir, "$ih.fastresume")
                PersistenceFiles.writeFileAtomically(resumeFile, bytes)
            }
        } catch (e: Exception) {
            Log.w("TorrentEngine/Session", "Failed to save resume data for $ih: ${e.message}")
        } finally {
            resumeLatch.get()?.countDown()
        }
    }

    // Second stage of a magnet. It names the torrent, records the download directory as its save
    // path, and either applies its state at once or starts a storage move whose alert finishes the
    // job. Any exception is swallowed, which leaves the torrent in its metadata-stage state.
    private fun onMetadataReceived(alert: MetadataReceivedAlert) {
        try {
            val handle = alert.handle()
            // Returns at once while the handle still has no metainfo.
            val ti = handle.torrentFile() ?: return
            val ih = TorrentLookup.handleInfoHash(handle)
            // The name comes from the metainfo, then from the status, then from the info hash.
            var name = ti.name() ?: ""
            if (name.isEmpty()) {
                val st = handle.status(TorrentMapper.statusFlags())
                name = st.name() ?: ""
            }
            if (name.isEmpty()) name = ih

            val existing = index.getEntry(ih)
            val targetDir = DownloadDirProvider.getDownloadDirectory(appContext)
            // The running state comes from the stored entry, so a magnet added paused, or restored
            // as not running, keeps that choice through the move. With no entry it defaults to
            // running.
            val desiredWasRunning = existing?.wasRunning ?: true
            // Registered before moveStorage is called, so the STORAGE_MOVED alert finds it however
            // quickly it arrives.
            pendingMoves[ih] = PendingStorageMove(desiredWasRunning)

            // An existing entry keeps its other fields; only the name, save path and storage mode
            // change. The save path already points at the target before any move has happened.
            val updated = (existing ?: TorrentEntry(
                infoHash = ih,
                name = name,
                savePath = handle.savePath(),
                addedTime = System.currentTimeMillis() / 1000,
                wasRunning = desiredWasRunning,
            )).copy(
                name = name,
                savePath = targetDir,
                storageMode = "appScopedFallback",
            )
            index.putEntry(updated)
            index.save()

            // When the storage is already in the target, as happens after start has rewritten a
            // restored magnet's save path, no move alert will come. The pending record is dropped
            // and the state is applied directly.
            if (handle.savePath() == targetDir) {
                pendingMoves.remove(ih)
                applyTorrentState(
                    handle = handle,
                    infoHash = ih,
                    desiredWasRunning = desiredWasRunning,
                    savePath = targetDir,
                )
            } else {
                // DONT_REPLACE keeps any file already in the target dir; under UPLOAD_MODE and
                // DEFAULT_DONT_DOWNLOAD nothing was downloaded into the metadata dir, so there is
                // nothing to carry over.
                handle.moveStorage(targetDir, MoveFlags.DONT_REPLACE)
            }
        } catch (_: Throwable) {}
    }

    // Completes a metadata-stage move by applying the recorded run state, using the path the alert
    // reports as the save path.
    private fun onStorageMoved(alert: StorageMovedAlert) {
        val handle = alert.handle()
        val ih = TorrentLookup.handleInfoHash(handle)
        val pending = pendingMoves.remove(ih) ?: return
        applyTorrentState(
            handle = handle,
            infoHash = ih,
            desiredWasRunning = pending.wasRunning,
            savePath = alert.storagePath(),
        )
    }

    // On a failed metadata-stage move, the torrent is paused and taken off auto-management. The
    // index is then pointed back at the save path the handle still has, and a torrentError
    // carrying the hash is emitted.
    private fun onStorageMovedFailed(alert: StorageMovedFailedAlert) {
        val handle = alert.handle()
        val ih = TorrentLookup.handleInfoHash(handle)
        if (pendingMoves.remove(ih) == null) return

        handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
        handle.pause()

        index.getEntry(ih)?.let { entry ->
            index.putEntry(
                entry.copy(
                    savePath = handle.savePath(),
                    storageMode = "appScopedFallback",
                )
            )
        }
        index.save()

        onEvent(
            "torrentError",
            mapOf("infoHash" to ih, "message" to "Failed to activate download storage: ${alert.error().message}"),
        )
    }

    // Leaves the metadata stage. It sets every file to the default priority, clears upload mode
    // and the don't-download flag together, then runs or pauses the torrent. It resets
    // completedNotified and saves resume data with the info dictionary so the next start can
    // restore from the .fastresume. For example, a torrent with 3 files gets [DEFAULT, DEFAULT,
    // DEFAULT].
    private fun applyTorrentState(
        handle: TorrentHandle,
        infoHash: String,
        desiredWasRunning: Boolean,
        savePath: String,
    ) {
        val ti = handle.torrentFile() ?: return
        val priorities = Array(ti.files().numFiles()) { Priority.DEFAULT }
        handle.prioritizeFiles(priorities)
        handle.unsetFlags(TorrentFlags.UPLOAD_MODE.or_(DEFAULT_DONT_DOWNLOAD))

        // A running torrent is handed to the queue as auto-managed. A paused one loses
        // auto-management so that the session does not resume it.
        if (desiredWasRunning) {
            handle.setFlags(TorrentFlags.AUTO_MANAGED)
            handle.resume()
        } else {
            handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
            handle.pause()
        }

        index.getEntry(infoHash)?.let { entry ->
            index.putEntry(
                entry.copy(
                    savePath = savePath,
                    completedNotified = false,
                    storageMode = "appScopedFallback",
                )
            )
        }
        index.save()
        try {
            handle.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
        } catch (_: Throwable) {}
    }

    // ---------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------

    private fun findHandle(infoHash: String): TorrentHandle? {
        // Returns null before start, or when the lookup throws, so callers treat both cases as an
        // unknown torrent.
        if (!started) return null
        return runCatching {
            TorrentLookup.findTorrent(sessionManager, infoHash)
        }.getOrNull()
    }

    // ---------------------------------------------------------------
    // Torrent operations
    // ---------------------------------------------------------------

    fun pauseTorrents(infoHashes: List<String>) {
        // Unknown hashes are skipped. The index is saved once after the loop, even when nothing
        // matched.
        for (ih in infoHashes) {
            val handle = findHandle(ih) ?: continue
            // Clearing AUTO_MANAGED stops the session queue from resuming the torrent on its own.
            handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
            handle.pause()
            // The handle's own hash keys the index, not the string the caller passed.
            index.setWasRunning(TorrentLookup.handleInfoHash(handle), false)
        }
        index.save()
    }

    fun resumeTorrents(infoHashes: List<String>) {
        for (ih in infoHashes) {
            val handle = findHandle(ih) ?: continue
            // Auto-managed torrents are subject to the session's active-torrent limits, so the
            // queue may still hold this one back.
            handle.setFlags(TorrentFlags.AUTO_MANAGED)
            handle.resume()
            index.setWasRunning(TorrentLookup.handleInfoHash(handle), true)
        }
        index.save()
    }

    fun forceResumeTorrents(infoHashes: List<String>) {
        // Without AUTO_MANAGED the torrent runs regardless of queue limits. wasRunning is not
        // touched and the index is not saved.
        for (ih in infoHashes) {
            val handle = findHandle(ih) ?: continue
            handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
            handle.resume()
        }
    }

    fun reannounceTorrents(infoHashes: List<String>) {
        for (ih in infoHashes) {
            val handle = findHandle(ih) ?: continue
            handle.forceReannounce()
        }
    }

    fun recheckTorrents(infoHashes: List<String>) {
        // completedNotified is reset before the recheck, so a finished alert after it posts a new
        // notification.
        for (ih in infoHashes) {
            val handle = findHandle(ih) ?: continue
            index.setCompletedNotified(TorrentLookup.handleInfoHash(handle), false)
            handle.forceRecheck()
        }
        index.save()
    }

    fun removeTorrents(infoHashes: List<String>, deleteFiles: Boolean) {
        // Each found torrent under the handle's own hash, which keys its index entry and files.
        val normalizedHashes = infoHashes.mapNotNull { findHandle(it)?.let(TorrentLookup::handleInfoHash) }
        // One count per torrent found. Each TORRENT_REMOVED alert or failed remove call counts
        // down once, and an empty list gives a zero latch whose await returns at once.
        val latch = CountDownLatch(normalizedHashes.size)
        removeLatch.set(latch)

        for (ih in normalizedHashes) {
            val handle = findHandle(ih)
            // A torrent that has gone between the two lookups still releases its count.
            if (handle == null) { latch.countDown(); continue }
            try {
                if (deleteFiles) {
                    sessionManager.swig().remove_torrent(
                        handle.swig(), session_handle.delete_files
                    )
                } else {
                    sessionManager.remove(handle)
                }
            } catch (e: Throwable) {
                Log.w("TorrentEngine/Session", "remove failed: ${e.message}")
                latch.countDown()
            }
        }

        // Waits up to 5 seconds and ignores whether the wait timed out. The files and entries
        // below are deleted either way.
        latch.await(5, TimeUnit.SECONDS)
        // Cleared only if no later call has installed its own latch in the meantime.
        removeLatch.compareAndSet(latch, null)

        // Deletes the .torrent and .fastresume files and the index entry for each torrent. Without
        // deleteFiles, the downloaded data stays on disk.
        for (ih in normalizedHashes) {
            File(torrentsDir, "$ih.torrent").delete()
            File(resumeDir, "$ih.fastresume").delete()
            index.removeEntry(ih)
        }
        index.save()
    }

    fun setFilePriorities(infoHash: String, priorities: List<FilePriorityDto>) {
        val handle = findHandle(infoHash) ?: return
        // Starts from the current priorities and overwrites only the listed indices that are in
        // range. With 4 files and entries for index 1 and 7, only file 1 changes; 7 is ignored.
        val native = handle.filePriorities()
        for (fp in priorities) {
            if (fp.index in native.indices) {
                native[fp.index] = TorrentMapper.toPriority(fp.priority)
            }
        }
        handle.prioritizeFiles(native)
    }

    fun setQueuePosition(infoHash: String, position: Int) {
        // The position goes to libtorrent unchecked.
        val handle = findHandle(infoHash) ?: return
        handle.queuePositionSet(position)
    }

    /**
     * Renames the file at oldPath (relative to the save path) to newName in the same folder;
     * libtorrent renames it on disk. An unknown torrent or path is ignored.
     */
    fun renameTorrentFile(infoHash: String, oldPath: String, newName: String) {
        val handle = findHandle(infoHash) ?: return
        val files = handle.torrentFile()?.files() ?: return
        // Finds the first file whose stored path equals oldPath exactly; an unmatched path returns
        // without change.
        val index = (0 until files.numFiles()).firstOrNull { files.filePath(it) == oldPath } ?: return
        // The new path keeps oldPath's folder. For example, "Show/ep1.mkv" and "e1.mkv" give
        // "Show/e1.mkv", and a top-level "a.txt" has no parent, so newName is used alone.
        handle.renameFile(index, File(oldPath).parent?.let { File(it, newName).path } ?: newName)
    }

    /** Moves the torrent's data to targetPath and keeps that save path in the index. */
    fun moveTorrent(infoHash: String, targetPath: String) {
        val handle = findHandle(infoHash) ?: return
        // ALWAYS_REPLACE_FILES overwrites files of the same name in the target. The index is
        // updated without waiting for the move, and this move is not in pendingMoves, so its
        // alerts leave the index as written here.
        handle.moveStorage(targetPath, MoveFlags.ALWAYS_REPLACE_FILES)
        val ih = TorrentLookup.handleInfoHash(handle)
        index.getEntry(ih)?.let { index.putEntry(it.copy(savePath = targetPath)) }
        index.save()
    }

    fun setTorrentLimits(infoHash: String, limits: TorrentLimitsDto) {
        val handle = findHandle(infoHash) ?: return

        // Each limit is applied only when present; null fields leave the handle's current value.
        limits.downloadLimit?.let {
            handle.setDownloadLimit(it.toInt())
        }

        limits.uploadLimit?.let {
            handle.setUploadLimit(it.toInt())
        }

        // Honoring session limits is expressed as the AUTO_MANAGED flag.
        limits.honorsSessionLimits?.let { honors ->
            if (honors) {
                handle.setFlags(TorrentFlags.AUTO_MANAGED)
            } else {
                handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
            }
        }
    }

    // ---------------------------------------------------------------
    // Add torrents
    // ---------------------------------------------------------------

    fun addMagnet(uri: String, downloadDir: String?, paused: Boolean): AddTorrentResultDto? {
        // Returns null before start, on an unparsable URI, or when no hash can be taken from it.
        if (!started) return null

        // The metadata directory is created when first needed and holds magnets until
        // onMetadataReceived moves them.
        val metaDir = File(engineDir, "metadata").also { PersistenceFiles.ensureDirectory(it) }
        val params = try {
            AddTorrentParams.parseMagnetUri(uri)
        } catch (e: Throwable) {
            Log.w("TorrentEngine/Session", "parseMagnetUri failed: ${e.message}")
            return null
        }
        val infoHash = try {
            TorrentLookup.hashHex(params.infoHashes)
        } catch (_: Throwable) {
            return null
        }
        // A torrent already in the session is returned as it is: nothing is re-added and the index
        // is unchanged.
        findHandle(infoHash)?.let { h ->
            return AddTorrentResultDto(
                infoHash = infoHash,
                name = (h.status(TorrentMapper.statusFlags()).name() ?: "").ifEmpty { infoHash },
            )
        }

        val nativeParams = params.swig()
        nativeParams.setSave_path(metaDir.absolutePath)
        if (nativeParams.getName().isNullOrEmpty()) nativeParams.setName(infoHash)
        // The magnet runs unmanaged and unpaused, in upload mode and with every file unwanted, so
        // it fetches only metadata even when paused is true. paused is kept only as wasRunning and
        // is applied after the move.
        nativeParams.setFlags(
            nativeParams.getFlags()
                .and_(TorrentFlags.AUTO_MANAGED.inv())
                .and_(TorrentFlags.PAUSED.inv())
                .or_(TorrentFlags.UPLOAD_MODE)
                .or_(DEFAULT_DONT_DOWNLOAD)
        )

        // The add is synchronous, so a handle exists for the name lookup below.
        val handle = addTorrent(nativeParams) ?: return null
        val finalName = (handle.status(TorrentMapper.statusFlags()).name() ?: "").ifEmpty {
            params.name ?: ""
        }.ifEmpty { infoHash }

        // The magnet URI is stored so that restoreTorrent can re-add the torrent when no resume
        // file exists yet.
        index.putEntry(
            TorrentEntry(
                infoHash = infoHash,
                name = finalName,
                savePath = metaDir.absolutePath,
                addedTime = System.currentTimeMillis() / 1000,
                wasRunning = !paused,
                magnetUri = uri,
                storageMode = "appScopedFallback",
            )
        )
        index.save()

        return AddTorrentResultDto(infoHash = infoHash, name = finalName)
    }

    fun addTorrentFile(metainfoBase64: String, downloadDir: String?, paused: Boolean): AddTorrentResultDto? {
        // Exceptions from Base64 decoding or from TorrentInfo parsing are not caught here and
        // reach the caller.
        if (!started) return null

        val metainfo = Base64.decode(metainfoBase64, Base64.DEFAULT)
        val ti = TorrentInfo(metainfo)
        val infoHash = TorrentLookup.torrentInfoHash(ti)
        if (infoHash.isEmpty()) return null

        // A torrent already in the session is returned as it is, before any file is written.
        findHandle(infoHash)?.let { h ->
            return AddTorrentResultDto(
                infoHash = infoHash,
                name = (h.status(TorrentMapper.statusFlags()).name() ?: "").ifEmpty { infoHash },
            )
        }

        val saveDir = File(DownloadDirProvider.getDownloadDirectory(appContext))

        val torrentFile = File(torrentsDir, "$infoHash.torrent")
        // The metainfo is written before the add, so restoreTorrent can find it on the next start.
        // It is deleted again if the add fails.
        PersistenceFiles.writeFileAtomically(torrentFile, metainfo)

        val addParams = parseTorrentBuffer(metainfo) ?: return null
        addParams.setSave_path(saveDir.absolutePath)

        // The torrent is auto-managed, with PAUSED set or cleared from the paused argument.
        var flags = addParams.getFlags().or_(TorrentFlags.AUTO_MANAGED)
        flags = if (paused) flags.or_(TorrentFlags.PAUSED)
                else flags.and_(TorrentFlags.PAUSED.inv())
        addParams.setFlags(flags)

        addTorrent(addParams) ?: run {
            File(torrentsDir, "$infoHash.torrent").delete()
            return null
        }

        val finalName = (ti.name() ?: "").ifEmpty { infoHash }

        index.putEntry(
            TorrentEntry(
                infoHash = infoHash,
                name = finalName,
                savePath = saveDir.absolutePath,
                addedTime = System.currentTimeMillis() / 1000,
                wasRunning = !paused,
                storageMode = "appScopedFallback",
            )
        )
        index.save()

        return AddTorrentResultDto(infoHash = infoHash, name = finalName)
    }

    // ---------------------------------------------------------------
    // Engine lifecycle
    // ---------------------------------------------------------------

    fun start(settings: EngineSettingsDto) {
        // Throws below Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw IllegalStateException("The local torrent service requires Android 11 or newer")
        }
        // A second call only merges and applies the given settings; the session is not restarted.
        if (started) {
            updateSettings(settings.toPartial())
            return
        }

        PersistenceFiles.ensureDirectory(engineDir)
        PersistenceFiles.ensureDirectory(torrentsDir)
        PersistenceFiles.ensureDirectory(resumeDir)

        // The index must be loaded before the listener is added, because every alert handler reads
        // it.
        index = TorrentStateIndex.load(stateFile)
        // Validated settings are persisted before the session starts.
        this.settings = settings.validate()
        EngineSettingsStore.save(File(engineDir, "settings.json"), this.settings)

        val pack = this.settings.toSettingsPack()
        // A stored session blob is restored when it parses; otherwise defaults are used. Either
        // way the current settings pack replaces its settings.
        val sp = PersistenceFiles.readFileOrNull(sessionFile)?.let {
            runCatching { SessionParams(it) }.onFailure {
                Log.w("TorrentEngine/Session", "Session state restore failed: ${it.message}")
            }.getOrNull()
        }
        (sp ?: SessionParams()).apply { setSettings(pack) }.let { params ->
            sessionManager.addListener(alertListener)
            // started becomes true only after the session is running, so findHandle works during
            // the restore loop below.
            sessionManager.start(params)
            started = true
        }

        // Every stored save path is rewritten to the current download directory. A magnet still
        // without metadata is therefore re-added there, and onMetadataReceived then skips the
        // move.
        val downloadDir = DownloadDirProvider.getDownloadDirectory(appContext)
        val storedEntries = index.allEntries().map { entry ->
            if (entry.savePath != downloadDir) {
                entry.copy(savePath = downloadDir, storageMode = "appScopedFallback").also {
                    index.putEntry(it)
                }
            } else {
                entry
            }
        }
        index.save()

        // Each restore catches its own exceptions, so one bad entry does not stop the rest.
        for (entry in storedEntries) {
            restoreTorrent(entry)
        }
    }

    fun stop() {
        // Order matters. Resume data is waited for while the session still runs, then the session
        // state and the index are saved, and only then is the session torn down.
        if (!started) return

        saveAllResumeData(wait = true)
        saveState()
        index.save()

        // Cleared before stopping, so findHandle returns null during shutdown.
        started = false
        try {
            sessionManager.removeListener(alertListener)
            sessionManager.stop()
        } catch (e: Exception) {
            Log.w("TorrentEngine/Session", "Stop error: ${e.message}")
        }
    }

    fun updateSettings(partial: PartialEngineSettingsDto) {
        // Merges, validates and persists the settings; they are pushed to the session only while
        // it runs. Before start, start replaces them with its own argument.
        settings = settings.applyPartial(partial).validate()
        EngineSettingsStore.save(File(engineDir, "settings.json"), settings)
        if (started) {
            sessionManager.applySettings(settings.toSettingsPack())
        }
    }

    fun saveAllResumeData(wait: Boolean) {
        if (!started) return

        // Only valid handles are asked. The latch count equals the number of requests, and each
        // SAVE_RESUME_DATA or failure alert counts one down.
        val handles = sessionManager.toTorrentHandles().filter { it.isValid() }
        val latch = if (wait) CountDownLatch(handles.size) else null
        // When wait is false, a null is stored here, which also detaches any latch left by an
        // earlier call.
        resumeLatch.set(latch)

        for (handle in handles) {
            try {
                handle.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
            } catch (_: Throwable) {
                // A request that throws will produce no alert, so its count is released here.
                latch?.countDown()
            }
        }

        if (wait && latch != null) {
            // Waits at most 5 seconds, then returns whether or not every alert came in.
            latch.await(5, TimeUnit.SECONDS)
        }

        resumeLatch.compareAndSet(latch, null)
    }

    fun saveState() {
        try {
            // A null state writes nothing and keeps the previous file; failures are only logged.
            val data = sessionManager.saveState()
            if (data != null) {
                PersistenceFiles.writeFileAtomically(sessionFile, data)
            }
        } catch (e: Exception) {
            Log.w("TorrentEngine/Session", "saveState failed: ${e.message}")
        }
    }

    fun enforceSeedRatio() {
        val ratioLimit = settings.seedRatioLimit
        // A limit of zero or below turns the check off.
        if (ratioLimit <= 0.0) return
        var changed = false
        for (handle in sessionManager.toTorrentHandles()) {
            if (!handle.isValid()) continue
            val dto = TorrentMapper.toTorrentDto(handle)
            // Only finished, unpaused torrents at or above the limit are paused. With a limit of
            // 2.0, a ratio of 2.1 pauses the torrent and 1.9 does not.
            if (!dto.isFinished || dto.paused || dto.uploadRatio < ratioLimit) continue

            handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
            handle.pause()
            // Recorded as not running, so the torrent also stays paused after the next start.
            index.setWasRunning(dto.infoHash, false)
            changed = true
        }

        if (changed) index.save()
    }

    fun getDownloadDir(): String = DownloadDirProvider.getDownloadDirectory(appContext)

    fun isRunning(): Boolean = started

    // ---------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------

    fun getTorrents(): List<TorrentDto> =
        if (!started) emptyList()
        else sessionManager.toTorrentHandles().mapNotNull { h ->
            if (h.isValid) {
                // storageMode comes from the index, and "legacy" is reported when the torrent has
                // no entry.
                val dto = TorrentMapper.toTorrentDto(h)
                val entry = index.getEntry(dto.infoHash)
                dto.copy(storageMode = entry?.storageMode ?: "legacy")
            } else {
                null
            }
        }

    fun getTorrentStatus(infoHash: String): TorrentDetailDto? {
        // Returns null when the torrent is unknown or the session has not started; storageMode is
        // filled the same way as in getTorrents.
        return findHandle(infoHash)?.let { h ->
            val dto = TorrentMapper.toDetailDto(h)
            val entry = index.getEntry(dto.infoHash)
            dto.copy(storageMode = entry?.storageMode ?: "legacy")
        }
    }

    fun getFiles(infoHash: String): List<FileDto> {
        // Returns an empty list for an unknown torrent or one without metadata yet, such as a
        // magnet in its metadata stage.
        val handle = findHandle(infoHash) ?: return emptyList()
        val ti = handle.torrentFile() ?: return emptyList()
        val fileStorage = ti.files()
        val progress = handle.fileProgress()
        val priorities = handle.filePriorities()
        return (0 until fileStorage.numFiles()).map { i ->
            FileDto(
                index = i,
                path = fileStorage.filePath(i),
                length = fileStorage.fileSize(i),
                bytesCompleted = if (i < progress.size) progress[i] else 0L,
                priority = (if (i < priorities.size) priorities[i] else Priority.DEFAULT).swig().toInt(),
            )
        }
    }

    fun getPeers(infoHash: String): List<PeerDto> {
        val handle = findHandle(infoHash) ?: return emptyList()
        return handle.peerInfo().map { TorrentMapper.toPeerDto(it) }
    }

    fun getTrackers(infoHash: String): List<TrackerDto> {
        val handle = findHandle(infoHash) ?: return emptyList()
        return handle.trackers().map { TorrentMapper.toTrackerDto(it) }
    }

    fun getStats(): TorrentStats {
        // Before start, the stats come from TorrentMapper.emptyStats.
        if (!started) return TorrentMapper.emptyStats()
        val torrents = sessionManager.toTorrentHandles().mapNotNull { h ->
            if (h.isValid()) TorrentMapper.toTorrentDto(h) else null
        }
        // numActive excludes finished and paused torrents, so seeding torrents count in neither
        // numActive nor numPaused. A listen-port failure reports 0.
        return TorrentStats(
            numTorrents = torrents.size,
            numActive = torrents.count { !it.paused && !it.isFinished },
            numPaused = torrents.count { it.paused },
            downloadRate = sessionManager.downloadRate(),
            uploadRate = sessionManager.uploadRate(),
            totalDownload = sessionManager.totalDownload(),
            totalUpload = sessionManager.totalUpload(),
            dhtNodes = sessionManager.dhtNodes().toInt(),
            listenPort = try { sessionManager.swig().listen_port() } catch (_: Throwable) { 0 },
        )
    }

    fun getSettings(): EngineSettingsDto {
        // An empty downloadDir is reported as the provider's directory through a fresh copy; the
        // stored settings keep the empty value. Fields not copied below keep EngineSettingsDto
        // defaults.
        return if (settings.downloadDir.isEmpty()) {
            EngineSettingsDto().also { dto ->
                dto.downloadDir = getDownloadDir()
                dto.listenPortStart = settings.listenPortStart
                dto.listenPortEnd = settings.listenPortEnd
                dto.maxConnections = settings.maxConnections
                dto.maxUploads = settings.maxUploads
                dto.maxActiveDownloads = settings.maxActiveDownloads
                dto.maxActiveSeeds = settings.maxActiveSeeds
                dto.dht = settings.dht
                dto.pex = settings.pex
                dto.lsd = settings.lsd
                dto.utp = settings.utp
                dto.encryption = settings.encryption
                dto.uploadRateLimit = settings.uploadRateLimit
                dto.downloadRateLimit = settings.downloadRateLimit
                dto.seedRatioLimit = settings.seedRatioLimit
            }
        } else settings
    }

    // ---------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------

    private fun addTorrent(params: add_torrent_params): TorrentHandle? {
        // Returns a handle only when the native error code is 0. The native error object is freed
        // in every case.
        val ec = error_code()
        try {
            val h = sessionManager.swig().add_torrent(params, ec)
            if (ec.value() != 0) {
                Log.w("TorrentEngine/Session", "add_torrent failed: ${ec.message()}")
                return null
            }
            return TorrentHandle(h)
        } finally {
            ec.delete()
        }
    }

    private fun parseResumeData(data: ByteArray): add_torrent_params? {
        // Returns null when libtorrent reports a decode error; the native vector and error object
        // are freed either way.
        val v = Vectors.bytes2byte_vector(data)
        val ec = error_code()
        try {
            val result = libtorrent.read_resume_data_ex(v, ec)
            if (ec.value() != 0) {
                Log.w("TorrentEngine/Session", "read_resume_data_ex failed: ${ec.message()}")
                return null
            }
            return result
        } finally {
            v.delete()
            ec.delete()
        }
    }

    private fun parseTorrentBuffer(data: ByteArray): add_torrent_params? {
        // libtorrent4j 2.0.6 has no load_torrent_buffer: the metainfo is parsed, and its trackers
        // and web seeds go into the params as load_torrent_buffer puts them.
        try {
            // The trackers and trackerTiers lists line up index by index. Only
            // IllegalArgumentException is caught, and it becomes null.
            val ti = TorrentInfo(data)
            return AddTorrentParams().apply {
                torrentInfo = ti
                trackers = ti.trackers().map { it.url() }
                trackerTiers = ti.trackers().map { it.tier() }
                urlSeeds = ti.webSeeds().map { it.url() }
            }.swig()
        } catch (e: IllegalArgumentException) {
            Log.w("TorrentEngine/Session", "load_torrent_buffer failed: ${e.message}")
            return null
        }
    }

    // Copies the torrent info, trackers with their tiers, DHT nodes and URL seeds from the parsed
    // .torrent into the resume params. The rest of the resume params, such as progress and
    // priorities, stays as saved.
    private fun copyResumeFields(source: add_torrent_params, target: add_torrent_params) {
        target.set_ti(source.ti_ptr())
        target.setTrackers(source.getTrackers())
        target.setTracker_tiers(source.getTracker_tiers())
        target.setDht_nodes(source.getDht_nodes())
        target.setUrl_seeds(source.getUrl_seeds())
    }

    // Re-adds one stored torrent from the first source that exists: the .torrent file with
    // optional resume data, then resume data alone, then the stored magnet URI. With none of these
    // the entry is skipped.
    private fun restoreTorrent(entry: TorrentEntry) {
        try {
            val torrentFile = File(torrentsDir, "${entry.infoHash}.torrent")
            val resumeFile = File(resumeDir, "${entry.infoHash}.fastresume")
            val saveDir = File(entry.savePath)

            val addParams: add_torrent_params = when {
                // An unreadable or unparsable .torrent returns without trying the other sources.
                torrentFile.exists() -> {
                    val torrentBytes = PersistenceFiles.readFileOrNull(torrentFile) ?: return
                    val parsed = parseTorrentBuffer(torrentBytes) ?: return

                    if (resumeFile.exists()) {
                        val resumeBytes = PersistenceFiles.readFileOrNull(resumeFile)
                        if (resumeBytes != null) {
                            val resumeParams = parseResumeData(resumeBytes)
                            if (resumeParams != null) {
                                // The resume params become the ones added, enriched with the
                                // .torrent's metadata; unreadable or invalid resume data falls
                                // back to the .torrent alone.
                                copyResumeFields(parsed, resumeParams)
                                resumeParams
                            } else {
                                parsed
                            }
                        } else {
                            parsed
                        }
                    } else {
                        parsed
                    }
                }
                // Resume data alone carries the info dictionary, because every save uses
                // SAVE_INFO_DICT. The flags saved in it are kept as they are.
                resumeFile.exists() -> {
                    val resumeBytes = PersistenceFiles.readFileOrNull(resumeFile) ?: return
                    val resumeParams = parseResumeData(resumeBytes) ?: return
                    resumeParams.setSave_path(saveDir.absolutePath)
                    sessionManager.swig().async_add_torrent(resumeParams)
                    if (!entry.wasRunning) {
                        findHandle(entry.infoHash)?.pause()
                    }
                    return
                }
                // A magnet with no resume data repeats the metadata stage. Its wasRunning stays in
                // the index, and onMetadataReceived reads it back after metadata arrives.
                entry.magnetUri.isNotEmpty() -> {
                    try {
                        val magnetParams = AddTorrentParams.parseMagnetUri(entry.magnetUri)
                        magnetParams.swig().apply {
                            setSave_path(saveDir.absolutePath)
                            if (getName().isNullOrEmpty()) setName(entry.infoHash)
                            setFlags(
                                getFlags()
                                    .and_(TorrentFlags.AUTO_MANAGED.inv())
                                    .and_(TorrentFlags.PAUSED.inv())
                                    .or_(TorrentFlags.UPLOAD_MODE)
                                    .or_(DEFAULT_DONT_DOWNLOAD)
                            )
                        }.also { nativeParams ->
                            sessionManager.swig().async_add_torrent(nativeParams)
                        }
                    } catch (e: Throwable) {
                        Log.w("TorrentEngine/Session", "magnet re-add failed for ${entry.infoHash}: ${e.message}")
                        return
                    }
                    if (!entry.wasRunning) {
                        findHandle(entry.infoHash)?.pause()
                    }
                    return
                }
                else -> return
            }

            // For the .torrent path the torrent is auto-managed, with PAUSED set from wasRunning.
            addParams.setSave_path(saveDir.absolutePath)
            val flags = addParams.getFlags().or_(TorrentFlags.AUTO_MANAGED).let { f ->
                if (entry.wasRunning) f.and_(TorrentFlags.PAUSED.inv())
                else f.or_(TorrentFlags.PAUSED)
            }
            addParams.setFlags(flags)

            sessionManager.swig().async_add_torrent(addParams)
            if (!entry.wasRunning) {
                findHandle(entry.infoHash)?.pause()
            }
        } catch (e: Exception) {
            // A failure is logged and only this entry is skipped.
            Log.w("TorrentEngine/Session", "Failed to restore torrent ${entry.infoHash}: ${e.message}")
        }
    }
}
