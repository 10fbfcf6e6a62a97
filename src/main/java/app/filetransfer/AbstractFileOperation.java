/*
 * Declares an empty abstract base class with no members or behaviour of its own.
 */
package app.filetransfer;

public abstract class AbstractFileOperation {
}
