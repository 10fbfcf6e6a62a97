/*
 * Builds one Kotlin Duration once at class load and exposes it through a static getter. It is held
 * in its packed long form.
 */
package app.filetransfer;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public abstract class TransferTimeouts {
    // Encoded duration value of 100 milliseconds.
    private static final long defaultTimeout;

    static {
        defaultTimeout = DurationKt.toDuration(100, DurationUnit.MILLISECONDS);
    }

    public static final long getDefaultTimeout() {
        return defaultTimeout;
    }
}
