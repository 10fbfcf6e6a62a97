package app.example

import app.torrent.engine2.TorrentLookup
import java.io.File
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack

/**
 * A plain local peer standing in for the swarm: a second libtorrent session on loopback that makes
 * a .torrent of the file (written beside it) and seeds it from dir (or, where dir lacks the file,
 * downloads it there).
 */
class LocalSeed(file: File, dir: File = file.absoluteFile.parentFile) {
  private val session = SessionManager(false)
  val torrentFile = File(file.path + ".torrent")
  private val info: TorrentInfo
  val infoHash: String

  init {
    val bytes = TorrentBuilder().path(file).flags(TorrentBuilder.V1_ONLY).generate().entry().bencode()
    torrentFile.writeBytes(bytes)
    info = TorrentInfo(bytes)
    infoHash = TorrentLookup.torrentInfoHash(info)
    val pack = SettingsPack()
    pack.setString(settings_pack.string_types.listen_interfaces.swigValue(), "127.0.0.1:0")
    for (off in listOf(settings_pack.bool_types.enable_dht, settings_pack.bool_types.enable_lsd,
        settings_pack.bool_types.enable_upnp, settings_pack.bool_types.enable_natpmp)) {
      pack.setBoolean(off.swigValue(), false)
    }
    // Reconnects to the engine within seconds, not libtorrent's 60, after the engine drops the
    // connection while it is still in upload mode after fetching the metadata.
    pack.setInteger(settings_pack.int_types.min_reconnect_time.swigValue(), 1)
    session.start(SessionParams(pack))
    session.download(info, dir)
    // Ready once it listens and has checked the file, so that a first connection finds it seeding.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline &&
      (session.swig().listen_port() == 0 || session.find(info.infoHash())?.status()?.isSeeding != dir.resolve(info.name()).exists())
    ) Thread.sleep(20)
  }

  val magnet: String
    get() = "magnet:?xt=urn:btih:$infoHash&dn=${info.name()}&x.pe=127.0.0.1:${session.swig().listen_port()}"

  /** Offers a connection to the engine listening on port. */
  fun offer(port: Int) {
    if (port > 0) session.find(info.infoHash())?.swig()?.connect_peer(TcpEndpoint("127.0.0.1", port).swig())
  }

  fun stop() = session.stop()
}
