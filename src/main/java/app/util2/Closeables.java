package app.util2;

import java.io.Closeable;

import kotlin.ExceptionsKt;

public abstract class Closeables {
    /**
     * Closes the closeable. Without a cause, a failure on close is thrown;
     * with a cause, it is added to the cause as suppressed.
     */
    public static final void closeQuietly(Closeable closeable, Throwable cause) {
        try {
            // Null is a no-op.
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable suppressed) {
                        // Keeps cause as the primary failure; the close failure is attached to it.
                        ExceptionsKt.addSuppressed(cause, suppressed);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows unchecked, so checked close failures escape without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
