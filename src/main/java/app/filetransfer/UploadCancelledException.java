/*
 * Defines a coded exception with a fixed message reporting that an upload was cancelled.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class UploadCancelledException extends CodedException {
    public UploadCancelledException() {
        super("Upload was cancelled", null);
    }
}
