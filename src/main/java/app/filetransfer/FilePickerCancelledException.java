/*
 * Defines a coded exception with a fixed message stating that the user cancelled the file picker.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class FilePickerCancelledException extends CodedException {
    public FilePickerCancelledException() {
        super("The file picker was cancelled by the user", null);
    }
}
