/*
 * Defines a coded exception with a fixed message reporting that a download was cancelled.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class DownloadCancelledException extends CodedException {
    public DownloadCancelledException() {
        super("Download was cancelled", null);
    }
}
