package app.util2;

import kotlin.enums.EnumEntries;

import app.enums.EnumEntryFactory;

/**
 * How to continue the traversal.
 */
public enum VisitAction {
    /**
     * Reordering changes ordinal(): SKIP is 0, TERMINATE is 1.
     */
    SKIP, TERMINATE;

    private static final EnumEntries entries = EnumEntryFactory.a(values());
}
