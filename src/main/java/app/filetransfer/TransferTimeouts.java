package app.filetransfer;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public abstract class TransferTimeouts {
    // Encoded duration value of 100 milliseconds.
    private static final long defaultTimeout;

    static {
        Duration.Companion companion = Duration.Companion;
        defaultTimeout = DurationKt.toDuration(100, DurationUnit.MILLISECONDS);
    }

    /**
     * Returns the stored encoded value as is, with no conversion.
     */
    public static final long getDefaultTimeoutMillis() {
        return defaultTimeout;
    }
}
