/*
 * Defines a coded exception with a fixed message stating that the supplied resume data is invalid.
 */
package app.filetransfer;

import expo.modules.kotlin.exception.CodedException;

public final class InvalidResumeDataException extends CodedException {
    public InvalidResumeDataException() {
        super("Invalid resume data provided", null);
    }
}
