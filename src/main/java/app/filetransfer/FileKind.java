package app.filetransfer;

import kotlin.enums.EnumEntries;

/**
 * Only two kinds; adding a constant also changes the entries built from values().
 */
public enum FileKind {
    FILE,
    DIRECTORY;

    private static final EnumEntries entries = va.a_2.a(values());
}
