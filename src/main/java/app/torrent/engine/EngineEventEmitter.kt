/*
 * Turns engine callbacks and per-tick torrent snapshots into JavaScript events. bind stores the
 * module and installs this object as the engine's emitter. onTorrents compares each tick with
 * lastStates, and it shares that map with onTorrentRemoved under this object's lock.
 */
package app.torrent.engine

import app.dto.TorrentDto
import app.dto.TorrentStats

/**
 * Sends the engine's events through the module bound last. Each tick hands it the torrents, and
 * it sends TorrentUpdate and what changed since the tick before.
 */
object EngineEventEmitter : TorrentEventListener {
  @Volatile
  private var module: TorrentEngineModule? = null

  /** Per info hash: state, paused and finished at the last tick. */
  private val lastStates = HashMap<String, List<Any>>()

  fun bind(engine: TorrentEngine, module: TorrentEngineModule) {
    this.module = module
    // The identity check skips the assignment when this emitter is already installed.
    if (engine.emitter !== this) engine.emitter = this
  }

  private fun send(event: EngineEvent, body: Map<String, Any?>) {
    // While no module is bound, the event is dropped.
    module?.sendEvent(event.eventName, body)
  }

  fun onReady() = send(EngineEvent.Ready, emptyMap())

  fun onStartFailed(error: Throwable) =
    send(EngineEvent.Error, mapOf("infoHash" to "", "message" to (error.message ?: "Failed to start")))

  /** The session's own events: "torrentError" and "torrentFinished". */
  fun onSessionEvent(name: String, body: Map<String, Any?>) {
    // Any other name is ignored.
    when (name) {
      "torrentError" -> onTorrentError(body["infoHash"] as? String ?: "", body["message"] as? String ?: "")
      "torrentFinished" -> send(EngineEvent.TorrentStateChanged, body + ("isFinished" to true))
    }
  }

  @Synchronized
  fun onTorrents(torrents: List<TorrentDto>) {
    send(EngineEvent.TorrentUpdate, mapOf("torrents" to torrents.map(TorrentMapper::toTorrentSummaryMap)))
    val seen = HashSet<String>()
    for (torrent in torrents) {
      seen += torrent.infoHash
      val state = listOf(torrent.state, torrent.paused, torrent.isFinished)
      // put returns the previous triple. A first sighting gives TorrentAdded only. A torrent whose
      // paused flag goes from true to false yields a different list, and so sends
      // TorrentStateChanged.
      val before = lastStates.put(torrent.infoHash, state)
      if (before == null) {
        send(EngineEvent.TorrentAdded, mapOf("infoHash" to torrent.infoHash, "name" to torrent.name))
      } else if (before != state) {
        send(
          EngineEvent.TorrentStateChanged,
          mapOf(
            "infoHash" to torrent.infoHash,
            "state" to torrent.state,
            "paused" to torrent.paused,
            "isFinished" to torrent.isFinished,
          ),
        )
      }
    }
    (lastStates.keys - seen).forEach(::onTorrentRemoved)
  }

  @Synchronized
  override fun onTorrentRemoved(infoHash: String) {
    // Dropping the entry makes a later reappearance count as TorrentAdded again.
    lastStates.remove(infoHash)
    send(EngineEvent.TorrentRemoved, mapOf("infoHash" to infoHash))
  }

  override fun onSessionStats(stats: TorrentStats) =
    send(EngineEvent.DhtStats, mapOf("dhtNodes" to stats.dhtNodes, "listenPort" to stats.listenPort))

  override fun onTorrentError(infoHash: String, error: String) =
    send(EngineEvent.Error, mapOf("infoHash" to infoHash, "message" to error))

  override fun onTorrentMoved(infoHash: String, newPath: String) =
    send(EngineEvent.TorrentStateChanged, mapOf("infoHash" to infoHash, "savePath" to newPath))
}
