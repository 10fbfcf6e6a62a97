/*
 * Defines a coded exception raised with a fixed message when a same-named file already exists.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class FileExistsException extends CodedException {
    public FileExistsException() {
        super("A file with the same name already exists in the folder location", null);
    }
}
