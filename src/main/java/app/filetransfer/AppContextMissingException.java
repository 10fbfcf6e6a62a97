/*
 * Defines a coded exception whose fixed message says the app context is missing.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class AppContextMissingException extends CodedException {
    public AppContextMissingException() {
        super("The app context is missing.", null);
    }
}
