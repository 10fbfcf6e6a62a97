/*
 * Finds libtorrent handles by hex info hash and renders info hashes as lowercase hex. When a
 * torrent has both hashes, the v1 hash is preferred, matching what findTorrent accepts.
 */
package app.torrent.engine2

import org.libtorrent4j.InfoHash
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.sha1_hash

object TorrentLookup {
  fun findTorrent(
    session: SessionManager,
    hexHash: String,
  ): TorrentHandle? {
    // Lowercasing makes the input's letter case irrelevant to both lookup branches.
    val normalized = hexHash.lowercase()
    val handle =
      when (normalized.length) {
        40 -> TorrentHandle(session.swig().find_torrent(sha1_hash.from_hex(normalized)))
        // The session looks up SHA-1 hashes only, so a v2 hash is matched against each torrent.
        64 -> session.swig().get_torrents().firstOrNull { h ->
          h.info_hashes().let { it.has_v2() && it.v2.to_hex().lowercase() == normalized }
        }?.let { TorrentHandle(it) }
        else -> null
      }
    // A handle that is not valid is reported as null, so callers only need a null check.
    return handle?.takeIf { it.isValid }
  }

  fun handleInfoHash(handle: TorrentHandle): String {
    val hashes = handle.swig().info_hashes()
    // For a hybrid torrent the v1 hex is returned. A torrent with neither hash gives the empty
    // string.
    return when {
      hashes.has_v1() -> hashes.v1.to_hex().lowercase()
      hashes.has_v2() -> hashes.v2.to_hex().lowercase()
      else -> ""
    }
  }

  fun hashHex(hashes: InfoHash): String =
    when {
      hashes.hasV1() -> hashes.v1.toHex().lowercase()
      hashes.hasV2() -> hashes.swig().v2.to_hex().lowercase()
      else -> ""
    }

  fun torrentInfoHash(torrent: TorrentInfo): String = hashHex(torrent.infoHashes())
}
