package app.filetransfer;

public abstract class TransferTimeouts {
    // Encoded duration value of 100 milliseconds.
    private static final long defaultTimeout;

    static {
        Xb.a_2.a_3 companion = Xb.a_2.b;
        defaultTimeout = Xb.c_2.s(100, Xb.d_2.MILLISECONDS);
    }

    /**
     * Returns the stored encoded value as is, with no conversion.
     */
    public static final long getDefaultTimeoutMillis() {
        return defaultTimeout;
    }
}
