package expo.modules.torrentengine

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.torrent.engine.EngineEventEmitter
import app.torrent.engine.NotificationHelper
import app.torrent.engine.ServiceBinder
import app.torrent.engine.TorrentEngineModule
import app.torrent.engine.TorrentSession
import app.torrent.engine2.EngineSettingsStore
import expo.modules.torrentengine.dto.EngineSettingsDto
import java.io.File
import java.util.concurrent.Executors

/**
 * The foreground service that owns the torrent session. A tick every second updates the status
 * notification, enforces the seed ratio and hands stats and torrents to the emitter.
 */
class TorrentEngineService : Service() {
  lateinit var session: TorrentSession
    private set

  /** Where the engine's events go; set by TorrentEngine when it is connected. */
  @Volatile
  var emitter: EngineEventEmitter? = null

  private val worker = Executors.newSingleThreadExecutor()
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var notifications: NotificationHelper

  private val tick = object : Runnable {
    override fun run() {
      if (!session.isRunning()) return
      val stats = session.getStats()
      getSystemService(NotificationManager::class.java)?.notify(STATUS_ID, notifications.buildStatusNotification(stats))
      session.enforceSeedRatio()
      emitter?.onSessionStats(stats)
      emitter?.onTorrents(session.getTorrents())
      handler.postDelayed(this, 1000)
    }
  }

  override fun onCreate() {
    super.onCreate()
    notifications = NotificationHelper(this).also { it.createNotificationChannels() }
    session = TorrentSession(this) { name, body -> emitter?.onSessionEvent(name, body) }
  }

  override fun onBind(intent: Intent?): IBinder = ServiceBinder(this)

  /**
   * Handles the notification's Stop, Pause all and Resume all. A restart by the system (no intent)
   * starts the engine again with the stored settings.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_STOP -> stopEngine()
      ACTION_PAUSE_ALL -> worker.execute { session.pauseTorrents(session.getTorrents().map { it.infoHash }) }
      ACTION_RESUME_ALL -> worker.execute { session.resumeTorrents(session.getTorrents().map { it.infoHash }) }
      null -> startEngine(EngineSettingsStore.load(File(filesDir, "torrent-engine/settings.json")), TorrentEngineModule.NoOpFunction()::invoke, {})
    }
    return START_STICKY
  }

  /** Goes foreground with the starting notification and starts the session off the main thread. */
  fun startEngine(settings: EngineSettingsDto, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
    startForeground(STATUS_ID, notifications.buildStartingNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    worker.execute {
      try {
        session.start(settings)
      } catch (error: Throwable) {
        Log.w("TorrentEngine/Service", "Start failed: ${error.message}")
        emitter?.onStartFailed(error)
        onError(error)
        return@execute
      }
      handler.removeCallbacks(tick)
      handler.post(tick)
      emitter?.onReady()
      onSuccess()
    }
  }

  /** Stops the session (saving its state) and the service. */
  fun stopEngine() {
    handler.removeCallbacks(tick)
    worker.submit { session.stop() }.get()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    handler.removeCallbacks(tick)
    worker.submit { session.stop() }.get()
    worker.shutdown()
    super.onDestroy()
  }

  companion object {
    const val STATUS_ID = 1
    const val ACTION_STOP = "expo.modules.torrentengine.action.STOP"
    const val ACTION_PAUSE_ALL = "expo.modules.torrentengine.action.PAUSE_ALL"
    const val ACTION_RESUME_ALL = "expo.modules.torrentengine.action.RESUME_ALL"
  }
}
