/*
 * Stateless boolean checks computed purely from their arguments.
 */
package app.torrent.engine;

public abstract class TorrentStateUtils {
    public static final boolean canResumeAfterMove(boolean hadActiveTorrents, boolean hasPendingMoves, long resumeDataSize, long bytesLeft) {
        // All four conditions must hold; resumeDataSize 0, or 10 bytes left against 20, gives
        // false.
        return hadActiveTorrents && hasPendingMoves && resumeDataSize > 0L && bytesLeft >= resumeDataSize;
    }

    /**
     * Inclusive, so equal indexes count as reached.
     */
    public static final boolean isAtLeast(long pieceIndex, long lastPieceIndex) {
        return pieceIndex >= lastPieceIndex;
    }
}
