package app.torrent.engine;

import expo.modules.torrentengine.dto.EngineSettingsDto;

import java.util.Map;

import app.dto.FileDto;
import app.dto.PeerDto;
import app.dto.TorrentDetailDto;
import app.dto.TorrentDto;
import app.dto.TorrentStats;
import app.dto.TrackerDto;

import oa.z_2;

import pa.S_2;

/**
 * Each public to* method only forwards to one private build* method, so map content is decided
 * there alone. Values go in as the getters return them; nothing is converted, defaulted or
 * null-checked here.
 */
public abstract class TorrentMapper {
    public static final Map toTorrentMap(TorrentDetailDto $this$toTorrentMap) {
        return buildTorrentMap($this$toTorrentMap);
    }

    public static final Map toTorrentSummaryMap(TorrentDto $this$toTorrentSummaryMap) {
        return buildTorrentSummaryMap($this$toTorrentSummaryMap);
    }

    public static final Map toFileInfoMap(FileDto $this$toFileInfoMap) {
        return buildFileInfoMap($this$toFileInfoMap);
    }

    public static final Map toPeerMap(PeerDto $this$toPeerMap) {
        return buildPeerMap($this$toPeerMap);
    }

    public static final Map toTrackerMap(TrackerDto $this$toTrackerMap) {
        return buildTrackerMap($this$toTrackerMap);
    }

    public static final Map toSettingsMap(EngineSettingsDto $this$toSettingsMap) {
        return buildSettingsMap($this$toSettingsMap);
    }

    public static final Map toSessionStatsMap(TorrentStats $this$toSessionStatsMap) {
        return buildSessionStatsMap($this$toSessionStatsMap);
    }

    /**
     * Holds every summary key in the same order, then piece data, file count and per-torrent
     * limits. Keys are literal strings, not derived from getter names: "paused" and "autoManaged"
     * drop the "is" prefix while "isFinished" and "isSeeding" keep it. Renaming a key changes what
     * every reader of the map sees.
     */
    private static final Map buildTorrentMap(TorrentDetailDto $this$toTorrentMap) {
        return S_2.l(z_2.a("infoHash", $this$toTorrentMap.getInfoHash()), z_2.a("name", $this$toTorrentMap.getName()), z_2.a("state", $this$toTorrentMap.getState()), z_2.a("paused", $this$toTorrentMap.isPaused()), z_2.a("autoManaged", $this$toTorrentMap.isAutoManaged()), z_2.a("isFinished", $this$toTorrentMap.isFinished()), z_2.a("isSeeding", $this$toTorrentMap.isSeeding()), z_2.a("totalSize", $this$toTorrentMap.getTotalSize()), z_2.a("sizeWhenDone", $this$toTorrentMap.getSizeWhenDone()), z_2.a("leftUntilDone", $this$toTorrentMap.getLeftUntilDone()), z_2.a("totalDone", $this$toTorrentMap.getTotalDone()), z_2.a("downloadedEver", $this$toTorrentMap.getDownloadedEver()), z_2.a("uploadedEver", $this$toTorrentMap.getUploadedEver()), z_2.a("progress", $this$toTorrentMap.getProgress()), z_2.a("rateDownload", $this$toTorrentMap.getRateDownload()), z_2.a("rateUpload", $this$toTorrentMap.getRateUpload()), z_2.a("eta", $this$toTorrentMap.getEta()), z_2.a("numPeers", $this$toTorrentMap.getNumPeers()), z_2.a("numSeeds", $this$toTorrentMap.getNumSeeds()), z_2.a("connectedPeers", $this$toTorrentMap.getConnectedPeers()), z_2.a("connectedSeeds", $this$toTorrentMap.getConnectedSeeds()), z_2.a("uploadRatio", $this$toTorrentMap.getUploadRatio()), z_2.a("recheckProgress", $this$toTorrentMap.getRecheckProgress()), z_2.a("queuePosition", $this$toTorrentMap.getQueuePosition()), z_2.a("addedTime", $this$toTorrentMap.getAddedTime()), z_2.a("completedTime", $this$toTorrentMap.getCompletedTime()), z_2.a("lastSeenComplete", $this$toTorrentMap.getLastSeenComplete()), z_2.a("errorString", $this$toTorrentMap.getErrorString()), z_2.a("magnetUri", $this$toTorrentMap.getMagnetUri()), z_2.a("savePath", $this$toTorrentMap.getSavePath()), z_2.a("storageMode", $this$toTorrentMap.getStorageMode()), z_2.a("pieceCount", $this$toTorrentMap.getPieceCount()), z_2.a("pieceSize", $this$toTorrentMap.getPieceSize()), z_2.a("pieces", $this$toTorrentMap.getPieces()), z_2.a("filesCount", $this$toTorrentMap.getFilesCount()), z_2.a("downloadLimit", $this$toTorrentMap.getDownloadLimit()), z_2.a("uploadLimit", $this$toTorrentMap.getUploadLimit()), z_2.a("honorsSessionLimits", $this$toTorrentMap.isHonorsSessionLimits()), z_2.a("seedRatioLimit", $this$toTorrentMap.getSeedRatioLimit()), z_2.a("seedIdleLimit", $this$toTorrentMap.getSeedIdleLimit()));
    }

    /**
     * Ends at storageMode, with no pieceCount, pieceSize, pieces, filesCount, downloadLimit,
     * uploadLimit, honorsSessionLimits, seedRatioLimit or seedIdleLimit. A field meant for both
     * maps must be added to both builders.
     */
    private static final Map buildTorrentSummaryMap(TorrentDto $this$toTorrentSummaryMap) {
        return S_2.l(z_2.a("infoHash", $this$toTorrentSummaryMap.getInfoHash()), z_2.a("name", $this$toTorrentSummaryMap.getName()), z_2.a("state", $this$toTorrentSummaryMap.getState()), z_2.a("paused", $this$toTorrentSummaryMap.isPaused()), z_2.a("autoManaged", $this$toTorrentSummaryMap.isAutoManaged()), z_2.a("isFinished", $this$toTorrentSummaryMap.isFinished()), z_2.a("isSeeding", $this$toTorrentSummaryMap.isSeeding()), z_2.a("totalSize", $this$toTorrentSummaryMap.getTotalSize()), z_2.a("sizeWhenDone", $this$toTorrentSummaryMap.getSizeWhenDone()), z_2.a("leftUntilDone", $this$toTorrentSummaryMap.getLeftUntilDone()), z_2.a("totalDone", $this$toTorrentSummaryMap.getTotalDone()), z_2.a("downloadedEver", $this$toTorrentSummaryMap.getDownloadedEver()), z_2.a("uploadedEver", $this$toTorrentSummaryMap.getUploadedEver()), z_2.a("progress", $this$toTorrentSummaryMap.getProgress()), z_2.a("rateDownload", $this$toTorrentSummaryMap.getRateDownload()), z_2.a("rateUpload", $this$toTorrentSummaryMap.getRateUpload()), z_2.a("eta", $this$toTorrentSummaryMap.getEta()), z_2.a("numPeers", $this$toTorrentSummaryMap.getNumPeers()), z_2.a("numSeeds", $this$toTorrentSummaryMap.getNumSeeds()), z_2.a("connectedPeers", $this$toTorrentSummaryMap.getConnectedPeers()), z_2.a("connectedSeeds", $this$toTorrentSummaryMap.getConnectedSeeds()), z_2.a("uploadRatio", $this$toTorrentSummaryMap.getUploadRatio()), z_2.a("recheckProgress", $this$toTorrentSummaryMap.getRecheckProgress()), z_2.a("queuePosition", $this$toTorrentSummaryMap.getQueuePosition()), z_2.a("addedTime", $this$toTorrentSummaryMap.getAddedTime()), z_2.a("completedTime", $this$toTorrentSummaryMap.getCompletedTime()), z_2.a("lastSeenComplete", $this$toTorrentSummaryMap.getLastSeenComplete()), z_2.a("errorString", $this$toTorrentSummaryMap.getErrorString()), z_2.a("magnetUri", $this$toTorrentSummaryMap.getMagnetUri()), z_2.a("savePath", $this$toTorrentSummaryMap.getSavePath()), z_2.a("storageMode", $this$toTorrentSummaryMap.getStorageMode()));
    }

    /**
     * Five keys per file; index is copied from the DTO, not from list position.
     */
    private static final Map buildFileInfoMap(FileDto $this$toFileInfoMap) {
        return S_2.l(z_2.a("index", $this$toFileInfoMap.getIndex()), z_2.a("path", $this$toFileInfoMap.getPath()), z_2.a("length", $this$toFileInfoMap.getLength()), z_2.a("bytesCompleted", $this$toFileInfoMap.getBytesCompleted()), z_2.a("priority", $this$toFileInfoMap.getPriority()));
    }

    /**
     * Address and port are separate keys. The two rates are rateToClient and rateToPeer, and
     * progress is the peer's own.
     */
    private static final Map buildPeerMap(PeerDto $this$toPeerMap) {
        return S_2.l(z_2.a("address", $this$toPeerMap.getAddress()), z_2.a("port", $this$toPeerMap.getPort()), z_2.a("clientName", $this$toPeerMap.getClientName()), z_2.a("isUTP", $this$toPeerMap.isUTP()), z_2.a("isEncrypted", $this$toPeerMap.isEncrypted()), z_2.a("rateToClient", $this$toPeerMap.getRateToClient()), z_2.a("rateToPeer", $this$toPeerMap.getRateToPeer()), z_2.a("progress", $this$toPeerMap.getProgress()));
    }

    /**
     * Ten keys per tracker; lastAnnounceSucceeded is the only boolean.
     */
    private static final Map buildTrackerMap(TrackerDto $this$toTrackerMap) {
        return S_2.l(z_2.a("url", $this$toTrackerMap.getUrl()), z_2.a("tier", $this$toTrackerMap.getTier()), z_2.a("seeders", $this$toTrackerMap.getSeeders()), z_2.a("leechers", $this$toTrackerMap.getLeechers()), z_2.a("downloads", $this$toTrackerMap.getDownloads()), z_2.a("lastAnnounceTime", $this$toTrackerMap.getLastAnnounceTime()), z_2.a("lastAnnounceSucceeded", $this$toTrackerMap.isLastAnnounceSucceeded()), z_2.a("lastAnnounceMessage", $this$toTrackerMap.getLastAnnounceMessage()), z_2.a("nextAnnounceTime", $this$toTrackerMap.getNextAnnounceTime()), z_2.a("scrapeUrl", $this$toTrackerMap.getScrapeUrl()));
    }

    /**
     * The port range stays as two keys with no check that start is not above end. seedRatioLimit
     * here is the settings value, separate from the per-torrent key of the same name.
     */
    private static final Map buildSettingsMap(EngineSettingsDto $this$toSettingsMap) {
        return S_2.l(z_2.a("downloadDir", $this$toSettingsMap.getDownloadDir()), z_2.a("listenPortStart", $this$toSettingsMap.getListenPortStart()), z_2.a("listenPortEnd", $this$toSettingsMap.getListenPortEnd()), z_2.a("maxConnections", $this$toSettingsMap.getMaxConnections()), z_2.a("maxUploads", $this$toSettingsMap.getMaxUploads()), z_2.a("maxActiveDownloads", $this$toSettingsMap.getMaxActiveDownloads()), z_2.a("maxActiveSeeds", $this$toSettingsMap.getMaxActiveSeeds()), z_2.a("dht", $this$toSettingsMap.getDht()), z_2.a("pex", $this$toSettingsMap.getPex()), z_2.a("lsd", $this$toSettingsMap.getLsd()), z_2.a("utp", $this$toSettingsMap.getUtp()), z_2.a("encryption", $this$toSettingsMap.getEncryption()), z_2.a("uploadRateLimit", $this$toSettingsMap.getUploadRateLimit()), z_2.a("downloadRateLimit", $this$toSettingsMap.getDownloadRateLimit()), z_2.a("seedRatioLimit", $this$toSettingsMap.getSeedRatioLimit()));
    }

    /**
     * listenPort is a single value, unlike the start/end pair in the settings map.
     */
    private static final Map buildSessionStatsMap(TorrentStats $this$toSessionStatsMap) {
        return S_2.l(z_2.a("numTorrents", $this$toSessionStatsMap.getNumTorrents()), z_2.a("numActive", $this$toSessionStatsMap.getNumActive()), z_2.a("numPaused", $this$toSessionStatsMap.getNumPaused()), z_2.a("downloadRate", $this$toSessionStatsMap.getDownloadRate()), z_2.a("uploadRate", $this$toSessionStatsMap.getUploadRate()), z_2.a("totalDownload", $this$toSessionStatsMap.getTotalDownload()), z_2.a("totalUpload", $this$toSessionStatsMap.getTotalUpload()), z_2.a("dhtNodes", $this$toSessionStatsMap.getDhtNodes()), z_2.a("listenPort", $this$toSessionStatsMap.getListenPort()));
    }
}
