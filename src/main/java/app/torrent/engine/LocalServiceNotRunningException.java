/*
 * Defines a coded exception with a fixed message stating that the local service is not running.
 */
package app.torrent.engine;

import expo.modules.kotlin.exception.CodedException;

public final class LocalServiceNotRunningException extends CodedException {
    public LocalServiceNotRunningException() {
        super("Local service is not running", null);
    }
}
