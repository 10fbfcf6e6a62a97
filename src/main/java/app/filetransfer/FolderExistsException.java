/*
 * Defines a coded exception with a fixed message for when a folder of the same name already
 * exists.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class FolderExistsException extends CodedException {
    public FolderExistsException() {
        super("A folder with the same name already exists in the file location", null);
    }
}
