package app.util2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How to continue the traversal.
 */
public enum VisitAction {
    /**
     * Reordering changes ordinal(): SKIP is 0, TERMINATE is 1.
     */
    SKIP, TERMINATE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
