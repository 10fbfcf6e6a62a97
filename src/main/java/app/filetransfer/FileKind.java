/*
 * Enumerates the two entry kinds, file or directory, with a cached entries list.
 */
package app.filetransfer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FileKind {
    FILE,
    DIRECTORY;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
