/*
 * Stands in for the Android and Expo host inside a Robolectric sandbox so a script can drive the
 * torrent modules. Construction clears the engine, registers the service's binder for bindService,
 * and creates both modules on one AppContext whose event callback appends to events. call routes
 * "Module.function" through the stored definitions, then runs pass until the promise settles. The
 * remaining methods read back, through shadows, what the app posted or launched.
 */
package app.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.share.ShareIntentModule
import app.torrent.engine.TorrentEngineModule
import app.torrent.engine.TorrentRuntime
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.torrentengine.TorrentEngineService
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A promise as the host sees it: settled once, with a value or an error code and message. */
class HostPromise : Promise {
  /**
   * Written after value or code in resolve and reject; because it is volatile, a thread that sees
   * it true also sees what was stored before it.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    settled = true
  }

  override fun toString() = if (code != null) "error $code: $message" else "$value"
}

/**
 * Does the host's part of the app under Robolectric: Android binds TorrentEngineService as the
 * system would, and the two modules are created as Expo creates them, their events collected.
 */
class ExpoHost {
  val app: Application = RuntimeEnvironment.getApplication()
  val service: TorrentEngineService = Robolectric.buildService(TorrentEngineService::class.java).create().get()
  /**
   * Each entry pairs "Module.event" with its body; the copy-on-write list lets the callback append
   * while a reader iterates.
   */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  private val definitions = HashMap<String, ModuleDefinitionData>()

  init {
    // A new process: no engine yet.
    TorrentRuntime::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(TorrentRuntime, null)
    val binder = service.onBind(Intent(app, TorrentEngineService::class.java))
    // Later bindService calls for this component get this binder, so the modules reach the service
    // instance built above.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TorrentEngineService::class.java), binder)
    val context = AppContext(app) { module, event, body -> events += "$module.$event" to body }
    for (module in listOf<Module>(TorrentEngineModule(), ShareIntentModule())) {
      module.appContext = context
      val definition = module.definition()
      definitions[definition.name] = definition
      definition.onCreate()
    }
  }

  /** Calls Module.function with JavaScript values and waits, the main looper running, for the answer. */
  fun call(function: String, vararg args: Any?, timeoutSeconds: Long = 120): HostPromise {
    val promise = HostPromise()
    // Splits at the first dot: "TorrentEngine.addMagnet" gives module "TorrentEngine" and name
    // "addMagnet". A name with no dot fails the destructuring, and an unknown module fails
    // getValue.
    val (module, name) = function.split('.', limit = 2)
    definitions.getValue(module).call(name, args.toList(), promise)
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
    // Polls every 10 ms, and each pass also runs main-looper tasks that are due, so work posted
    // there can run before the promise is checked again.
    while (!promise.settled && System.currentTimeMillis() < deadline) pass(10)
    check(promise.settled) { "$function did not answer" }
    return promise
  }

  /** Lets millis pass, on the main looper's clock too. */
  fun pass(millis: Long) {
    // idleFor advances the main looper's clock and runs the tasks due by then; the sleep gives
    // background threads the same wall time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    Thread.sleep(millis)
  }

  /** Waits until condition holds, at most timeoutSeconds. */
  fun await(timeoutSeconds: Long = 60, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) return false
      pass(100)
    }
    return true
  }

  fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  /**
   * Each nextStartedActivity call removes the intent it returns, so this sequence, which ends at
   * the first null, drains the queue.
   */
  fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

  fun describe(notification: Notification): String {
    val extras = notification.extras
    val actions = notification.actions?.joinToString(", ") { it.title } ?: ""
    return "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
      if (actions.isEmpty()) "" else " [$actions]"
  }

  fun describe(intent: Intent): String {
    val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    // For a chooser that wraps another intent, the stream comes from the wrapped one; otherwise it
    // comes from the intent itself.
    val stream = (inner ?: intent).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    return "${intent.action} -> ${inner?.action} type=${inner?.type ?: intent.type} data=${inner?.data ?: intent.data}" +
      (stream?.let { " stream=$it" } ?: "")
  }

  fun shutdown() {
    service.onDestroy()
  }
}
