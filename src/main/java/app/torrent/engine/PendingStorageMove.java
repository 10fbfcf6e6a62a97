/*
 * Value object recording whether a torrent was running before a storage move. Its equality, hash
 * code and text form depend only on that one flag.
 */
package app.torrent.engine;

final class PendingStorageMove {
    private final boolean wasRunning;

    public PendingStorageMove(boolean wasRunning) {
        this.wasRunning = wasRunning;
    }

    public final boolean getWasRunning() {
        return this.wasRunning;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PendingStorageMove)) {
            return false;
        } else {
            PendingStorageMove other = (PendingStorageMove)o;
            // Equality depends only on the flag, so any two instances with the same flag are
            // interchangeable as keys in sets and maps.
            return this.wasRunning == other.wasRunning;
        }
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.wasRunning);
    }

    @Override
    public String toString() {
        return "PendingStorageMove(wasRunning=" + this.wasRunning + ")";
    }
}
