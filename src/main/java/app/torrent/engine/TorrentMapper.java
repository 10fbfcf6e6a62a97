/*
 * Converts libtorrent4j torrent handles, peer info and announce entries into the app's DTOs, and
 * converts each DTO into a string-keyed map whose keys mirror the DTO's getters. The core path is
 * toDetailDto: it takes one status snapshot using the statusFlags() mask and derives bytes left,
 * eta, upload ratio and recheck progress from it. toTorrentDto then copies the summary subset of
 * that detail. Each public to*Map method delegates to a private builder that uses MapsKt.mapOf, so
 * key order follows argument order.
 */
package app.torrent.engine;

import expo.modules.torrentengine.dto.EngineSettingsDto;

import java.util.List;
import java.util.Map;

import org.libtorrent4j.AnnounceEndpoint;
import org.libtorrent4j.AnnounceEntry;
import org.libtorrent4j.ErrorCode;
import org.libtorrent4j.PeerInfo;
import org.libtorrent4j.PieceIndexBitfield;
import org.libtorrent4j.Priority;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.swig.announce_infohash;
import org.libtorrent4j.swig.peer_info;
import org.libtorrent4j.swig.status_flags_t;
import org.libtorrent4j.swig.torrent_flags_t;

import app.torrent.engine2.TorrentLookup;

import app.dto.FileDto;
import app.dto.PeerDto;
import app.dto.TorrentDetailDto;
import app.dto.TorrentDto;
import app.dto.TorrentStats;
import app.dto.TrackerDto;

import kotlin.collections.MapsKt;

import static kotlin.TuplesKt.to;

public abstract class TorrentMapper {
    /**
     * The public map methods pass straight to private builders below, so changing a key means
     * editing only the matching builder.
     */
    public static final Map toTorrentMap(TorrentDetailDto torrent) {
        return buildTorrentMap(torrent);
    }

    public static final Map toTorrentSummaryMap(TorrentDto torrent) {
        return buildTorrentSummaryMap(torrent);
    }

    public static final Map toFileInfoMap(FileDto file) {
        return buildFileInfoMap(file);
    }

    public static final Map toPeerMap(PeerDto peer) {
        return buildPeerMap(peer);
    }

    public static final Map toTrackerMap(TrackerDto tracker) {
        return buildTrackerMap(tracker);
    }

    public static final Map toSettingsMap(EngineSettingsDto settings) {
        return buildSettingsMap(settings);
    }

    public static final Map toSessionStatsMap(TorrentStats stats) {
        return buildSessionStatsMap(stats);
    }

    private static final Map buildTorrentMap(TorrentDetailDto torrent) {
        // Forty entries; values are taken from the getters as they are, nulls included, and the
        // key strings are what readers of the map look up.
        return MapsKt.mapOf(to("infoHash", torrent.getInfoHash()), to("name", torrent.getName()), to("state", torrent.getState()), to("paused", torrent.getPaused()), to("autoManaged", torrent.getAutoManaged()), to("isFinished", torrent.isFinished()), to("isSeeding", torrent.isSeeding()), to("totalSize", torrent.getTotalSize()), to("sizeWhenDone", torrent.getSizeWhenDone()), to("leftUntilDone", torrent.getLeftUntilDone()), to("totalDone", torrent.getTotalDone()), to("downloadedEver", torrent.getDownloadedEver()), to("uploadedEver", torrent.getUploadedEver()), to("progress", torrent.getProgress()), to("rateDownload", torrent.getRateDownload()), to("rateUpload", torrent.getRateUpload()), to("eta", torrent.getEta()), to("numPeers", torrent.getNumPeers()), to("numSeeds", torrent.getNumSeeds()), to("connectedPeers", torrent.getConnectedPeers()), to("connectedSeeds", torrent.getConnectedSeeds()), to("uploadRatio", torrent.getUploadRatio()), to("recheckProgress", torrent.getRecheckProgress()), to("queuePosition", torrent.getQueuePosition()), to("addedTime", torrent.getAddedTime()), to("completedTime", torrent.getCompletedTime()), to("lastSeenComplete", torrent.getLastSeenComplete()), to("errorString", torrent.getErrorString()), to("magnetUri", torrent.getMagnetUri()), to("savePath", torrent.getSavePath()), to("storageMode", torrent.getStorageMode()), to("pieceCount", torrent.getPieceCount()), to("pieceSize", torrent.getPieceSize()), to("pieces", torrent.getPieces()), to("filesCount", torrent.getFilesCount()), to("downloadLimit", torrent.getDownloadLimit()), to("uploadLimit", torrent.getUploadLimit()), to("honorsSessionLimits", torrent.getHonorsSessionLimits()), to("seedRatioLimit", torrent.getSeedRatioLimit()), to("seedIdleLimit", torrent.getSeedIdleLimit()));
    }

    private static final Map buildTorrentSummaryMap(TorrentDto torrent) {
        // Same keys and order as the detail map, minus its last nine piece, file, limit and
        // seed-limit entries, since TorrentDto carries only the summary fields.
        return MapsKt.mapOf(to("infoHash", torrent.getInfoHash()), to("name", torrent.getName()), to("state", torrent.getState()), to("paused", torrent.getPaused()), to("autoManaged", torrent.getAutoManaged()), to("isFinished", torrent.isFinished()), to("isSeeding", torrent.isSeeding()), to("totalSize", torrent.getTotalSize()), to("sizeWhenDone", torrent.getSizeWhenDone()), to("leftUntilDone", torrent.getLeftUntilDone()), to("totalDone", torrent.getTotalDone()), to("downloadedEver", torrent.getDownloadedEver()), to("uploadedEver", torrent.getUploadedEver()), to("progress", torrent.getProgress()), to("rateDownload", torrent.getRateDownload()), to("rateUpload", torrent.getRateUpload()), to("eta", torrent.getEta()), to("numPeers", torrent.getNumPeers()), to("numSeeds", torrent.getNumSeeds()), to("connectedPeers", torrent.getConnectedPeers()), to("connectedSeeds", torrent.getConnectedSeeds()), to("uploadRatio", torrent.getUploadRatio()), to("recheckProgress", torrent.getRecheckProgress()), to("queuePosition", torrent.getQueuePosition()), to("addedTime", torrent.getAddedTime()), to("completedTime", torrent.getCompletedTime()), to("lastSeenComplete", torrent.getLastSeenComplete()), to("errorString", torrent.getErrorString()), to("magnetUri", torrent.getMagnetUri()), to("savePath", torrent.getSavePath()), to("storageMode", torrent.getStorageMode()));
    }

    private static final Map buildFileInfoMap(FileDto file) {
        // Priority is passed through as whatever int the DTO holds; only toPriority clamps it to
        // libtorrent's range.
        return MapsKt.mapOf(to("index", file.getIndex()), to("path", file.getPath()), to("length", file.getLength()), to("bytesCompleted", file.getBytesCompleted()), to("priority", file.getPriority()));
    }

    private static final Map buildPeerMap(PeerDto peer) {
        // The address already has its brackets stripped, and the port is 0 when toPeerDto found no
        // colon in the endpoint.
        return MapsKt.mapOf(to("address", peer.getAddress()), to("port", peer.getPort()), to("clientName", peer.getClientName()), to("isUTP", peer.isUTP()), to("isEncrypted", peer.isEncrypted()), to("rateToClient", peer.getRateToClient()), to("rateToPeer", peer.getRateToPeer()), to("progress", peer.getProgress()));
    }

    private static final Map buildTrackerMap(TrackerDto tracker) {
        // Scrape counts that no endpoint reported arrive from toTrackerDto as -1 and pass through
        // unchanged.
        return MapsKt.mapOf(to("url", tracker.getUrl()), to("tier", tracker.getTier()), to("seeders", tracker.getSeeders()), to("leechers", tracker.getLeechers()), to("downloads", tracker.getDownloads()), to("lastAnnounceTime", tracker.getLastAnnounceTime()), to("lastAnnounceSucceeded", tracker.getLastAnnounceSucceeded()), to("lastAnnounceMessage", tracker.getLastAnnounceMessage()), to("nextAnnounceTime", tracker.getNextAnnounceTime()), to("scrapeUrl", tracker.getScrapeUrl()));
    }

    private static final Map buildSettingsMap(EngineSettingsDto settings) {
        // Settings are echoed key for key; ports and limits are not checked in this builder.
        return MapsKt.mapOf(to("downloadDir", settings.getDownloadDir()), to("listenPortStart", settings.getListenPortStart()), to("listenPortEnd", settings.getListenPortEnd()), to("maxConnections", settings.getMaxConnections()), to("maxUploads", settings.getMaxUploads()), to("maxActiveDownloads", settings.getMaxActiveDownloads()), to("maxActiveSeeds", settings.getMaxActiveSeeds()), to("dht", settings.getDht()), to("pex", settings.getPex()), to("lsd", settings.getLsd()), to("utp", settings.getUtp()), to("encryption", settings.getEncryption()), to("uploadRateLimit", settings.getUploadRateLimit()), to("downloadRateLimit", settings.getDownloadRateLimit()), to("seedRatioLimit", settings.getSeedRatioLimit()));
    }

    private static final Map buildSessionStatsMap(TorrentStats stats) {
        // Fed from emptyStats, this gives a map in which every count, rate and total is zero.
        return MapsKt.mapOf(to("numTorrents", stats.getNumTorrents()), to("numActive", stats.getNumActive()), to("numPaused", stats.getNumPaused()), to("downloadRate", stats.getDownloadRate()), to("uploadRate", stats.getUploadRate()), to("totalDownload", stats.getTotalDownload()), to("totalUpload", stats.getTotalUpload()), to("dhtNodes", stats.getDhtNodes()), to("listenPort", stats.getListenPort()));
    }

    /**
     * The status queries every DTO needs: name, save path, piece bitfield and the last time a
     * complete copy was seen.
     */
    public static final status_flags_t statusFlags() {
        // The accurate-download-counters query is added to the listed fields so libtorrent
        // computes the byte counters read in toDetailDto exactly rather than estimating them.
        return TorrentHandle.QUERY_NAME.or_(TorrentHandle.QUERY_SAVE_PATH).or_(TorrentHandle.QUERY_PIECES)
                .or_(TorrentHandle.QUERY_LAST_SEEN_COMPLETE).or_(TorrentHandle.QUERY_ACCURATE_DOWNLOAD_COUNTERS);
    }

    public static final TorrentDto toTorrentDto(TorrentHandle handle) {
        // The full detail is built first and its summary fields are copied, so both DTOs share one
        // status query and the same derived values.
        TorrentDetailDto d = toDetailDto(handle);
        return new TorrentDto(d.getInfoHash(), d.getName(), d.getState(), d.getPaused(), d.getAutoManaged(), d.isFinished(), d.isSeeding(), d.getTotalSize(), d.getSizeWhenDone(), d.getLeftUntilDone(), d.getTotalDone(), d.getDownloadedEver(), d.getUploadedEver(), d.getProgress(), d.getRateDownload(), d.getRateUpload(), d.getEta(), d.getNumPeers(), d.getNumSeeds(), d.getConnectedPeers(), d.getConnectedSeeds(), d.getUploadRatio(), d.getRecheckProgress(), d.getQueuePosition(), d.getAddedTime(), d.getCompletedTime(), d.getLastSeenComplete(), d.getErrorString(), d.getMagnetUri(), d.getSavePath(), d.getStorageMode());
    }

    /**
     * Rates are bytes per second, eta is seconds (-1 while nothing arrives), and the upload ratio
     * divides by the bytes downloaded, or by the bytes held when nothing was downloaded (a seed).
     * The storage mode is "legacy" until the session puts its own; libtorrent keeps no
     * per-torrent seed limits, so those are 0.
     */
    public static final TorrentDetailDto toDetailDto(TorrentHandle handle) {
        // Every status value below comes from this one snapshot, so the derived numbers agree with
        // each other.
        TorrentStatus st = handle.status(statusFlags());
        // ti may be null, so each use below checks it: the total size falls back to st.total(),
        // and the piece and file counts to 0.
        TorrentInfo ti = handle.torrentFile();
        torrent_flags_t flags = st.flags();
        // The flags are a bit set; and_ with a single flag followed by non_zero tests just that
        // bit.
        boolean paused = flags.and_(TorrentFlags.PAUSED).non_zero();
        boolean autoManaged = flags.and_(TorrentFlags.AUTO_MANAGED).non_zero();
        // Clamped at 0 so that a done count above the wanted total never gives negative bytes
        // left.
        long left = Math.max(0L, st.totalWanted() - st.totalWantedDone());
        int rate = st.downloadRate();
        // Example: 1,000,000 bytes left at 50,000 B/s gives 20 seconds (integer division
        // truncates); 0 left gives 0 even at rate 0; bytes left at rate 0 gives -1.
        long eta = left == 0L ? 0L : (rate > 0 ? left / rate : -1L);
        // Example: 300 uploaded, 0 downloaded and 600 held gives a base of 600 and a ratio of 0.5;
        // with nothing downloaded or held the ratio is 0.0, avoiding a division by zero.
        long ratioBase = st.allTimeDownload() > 0L ? st.allTimeDownload() : st.totalWantedDone();
        double ratio = ratioBase > 0L ? (double) st.allTimeUpload() / ratioBase : 0.0;
        TorrentStatus.State state = st.state();
        // While files or resume data are being checked, progress is reported as recheck progress;
        // in every other state recheck progress is 0.0.
        boolean checking = state == TorrentStatus.State.CHECKING_FILES || state == TorrentStatus.State.CHECKING_RESUME_DATA;
        // Only an error code whose isError() holds contributes its message; otherwise errorString
        // is empty.
        ErrorCode error = st.errorCode();
        String magnet;
        // Any throwable from building the magnet URI gives an empty string, so one failing handle
        // does not abort the whole mapping.
        try {
            magnet = handle.makeMagnetUri();
        } catch (Throwable e) {
            magnet = "";
        }
        // Arguments follow TorrentDetailDto's constructor order. numPeers and numSeeds take the
        // list counts, and connectedPeers and connectedSeeds take the connected counts. A null
        // name or magnet becomes "", and autoManaged is also passed as honorsSessionLimits.
        return new TorrentDetailDto(TorrentLookup.INSTANCE.handleInfoHash(handle), st.name() == null ? "" : st.name(), state.swig(), paused, autoManaged, st.isFinished(), st.isSeeding(), ti != null ? ti.totalSize() : st.total(), st.totalWanted(), left, st.totalDone(), st.allTimeDownload(), st.allTimeUpload(), st.progress(), rate, st.uploadRate(), eta, st.listPeers(), st.listSeeds(), st.numPeers(), st.numSeeds(), ratio, checking ? st.progress() : 0.0, st.queuePosition(), st.addedTime(), st.completedTime(), st.lastSeenComplete(), error != null && error.isError() ? error.getMessage() : "", magnet == null ? "" : magnet, handle.savePath(), "legacy", ti != null ? ti.numPieces() : 0, ti != null ? ti.pieceLength() : 0, piecesOf(st.pieces()), ti != null ? ti.numFiles() : 0, handle.getDownloadLimit(), handle.getUploadLimit(), autoManaged, 0.0, 0);
    }

    /** One character a piece: '1' for a piece held, '0' for one missing. */
    private static String piecesOf(PieceIndexBitfield pieces) {
        // Example: a four-piece bitfield holding pieces 0 and 2 gives "1010"; an empty bitfield
        // gives "".
        StringBuilder bits = new StringBuilder(pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            bits.append(pieces.getBit(i) ? '1' : '0');
        }
        return bits.toString();
    }

    /** The peer's "address:port" (IPv6 in brackets) split in two; rates are bytes per second. */
    public static final PeerDto toPeerDto(PeerInfo peer) {
        String endpoint = peer.ip();
        // lastIndexOf skips the colons inside an IPv6 address: "[::1]:6881" splits at the final
        // colon into "::1" and 6881.
        int colon = endpoint.lastIndexOf(':');
        // With no colon, Math.max turns -1 into 0, so the address is empty and the port below is
        // 0.
        String address = endpoint.substring(0, Math.max(colon, 0)).replace("[", "").replace("]", "");
        // Port text that is not a number makes parseInt throw NumberFormatException to the caller.
        int port = colon < 0 ? 0 : Integer.parseInt(endpoint.substring(colon + 1));
        int flags = peer.flags();
        boolean utp = (flags & peer_info.utp_socket.to_int()) != 0;
        // A peer counts as encrypted when either the RC4 bit or the plaintext-encrypted bit is set
        // in its int flag mask.
        boolean encrypted = (flags & peer_info.rc4_encrypted.or_(peer_info.plaintext_encrypted).to_int()) != 0;
        return new PeerDto(address, port, peer.client(), utp, encrypted, peer.downSpeed(), peer.upSpeed(), peer.progress());
    }

    /**
     * Scrape counts, result and next announce come from the endpoints' v1 (else v2) announce
     * state; libtorrent keeps no time of the last announce, so it is the time the next one may
     * start at the earliest (0 before any announce). The scrape URL follows the "announce" to
     * "scrape" convention, empty where the URL has no "announce" part.
     */
    public static final TrackerDto toTrackerDto(AnnounceEntry entry) {
        // -1 marks a count as unknown; Math.max over the endpoints keeps the largest count
        // reported, so any reported value replaces -1.
        int seeders = -1, leechers = -1, downloads = -1;
        long last = 0L, next = 0L;
        boolean succeeded = false;
        String message = "";
        List<AnnounceEndpoint> endpoints = entry.endpoints();
        for (AnnounceEndpoint endpoint : endpoints) {
            announce_infohash ih = endpoint.infohashV1().swig();
            // The v2 state is read only when v1 has sent no start but v2 has; otherwise v1 is
            // read, even if neither has started.
            if (!ih.getStart_sent() && endpoint.infohashV2().swig().getStart_sent()) {
                ih = endpoint.infohashV2().swig();
            }
            seeders = Math.max(seeders, ih.getScrape_complete());
            leechers = Math.max(leechers, ih.getScrape_incomplete());
            downloads = Math.max(downloads, ih.getScrape_downloaded());
            // Only endpoints that sent a start contribute a time or success; succeeded becomes
            // true once any of them has zero fails and error value 0.
            if (ih.getStart_sent()) {
                last = Math.max(last, ih.get_min_announce());
                succeeded |= ih.getFails() == 0 && ih.getLast_error().value() == 0;
            }
            // 0 means no time seen yet, so the first value is taken as is and later ones keep the
            // minimum; for example, endpoints at 50 then 30 give 30.
            next = next == 0L ? ih.get_next_announce() : Math.min(next, ih.get_next_announce());
            // A message is taken only while the current one is still empty, so the first non-empty
            // message found is kept.
            if (message.isEmpty() && ih.getMessage() != null) {
                message = ih.getMessage();
            }
        }
        String url = entry.url();
        int slash = url.lastIndexOf('/');
        // Only the last path segment is checked. For example, ".../announce.php" becomes
        // ".../scrape.php", and a URL whose last segment does not start with "announce" gives "".
        String scrapeUrl = slash >= 0 && url.startsWith("announce", slash + 1)
                ? url.substring(0, slash + 1) + "scrape" + url.substring(slash + 1 + "announce".length()) : "";
        return new TrackerDto(url, entry.tier(), seeders, leechers, downloads, last, succeeded, message, next, scrapeUrl);
    }

    public static final TorrentStats emptyStats() {
        // All nine fields, counts, rates and totals alike, are zero.
        return new TorrentStats(0, 0, 0, 0L, 0L, 0L, 0L, 0, 0);
    }

    /** libtorrent's 0 (skip) to 7 (top); values outside are clamped. */
    public static final Priority toPriority(int priority) {
        // Example: -3 clamps to IGNORE's value, 9 clamps to TOP_PRIORITY's value, and 4 passes
        // through unchanged.
        return Priority.fromSwig(Math.max(Priority.IGNORE.swig(), Math.min(Priority.TOP_PRIORITY.swig(), priority)));
    }
}
