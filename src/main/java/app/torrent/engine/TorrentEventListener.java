/*
 * Callback interface for torrent removal, session statistics, per-torrent errors and moves to a
 * new path, each keyed by info hash.
 */
package app.torrent.engine;

import app.dto.TorrentStats;

public interface TorrentEventListener {
    void onTorrentRemoved(String infoHash);

    void onSessionStats(TorrentStats stats);

    void onTorrentError(String infoHash, String error);

    void onTorrentMoved(String infoHash, String newPath);
}
