package app.torrent.engine

/**
 * The events the engine sends to JavaScript, by the name JavaScript listens for.
 */
enum class EngineEvent(val eventName: String) {
  Ready("onReady"),
  Error("onError"),
  DhtStats("onDhtStats"),
  TorrentUpdate("onTorrentUpdate"),
  TorrentAdded("onTorrentAdded"),
  TorrentRemoved("onTorrentRemoved"),
  TorrentStateChanged("onTorrentStateChanged"),
}
