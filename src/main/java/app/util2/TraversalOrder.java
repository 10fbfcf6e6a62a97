package app.util2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The order in which the tree is traversed.
 */
public enum TraversalOrder {
    /**
     * Declaration order fixes ordinal(): TOP_DOWN is 0, BOTTOM_UP is 1.
     */
    TOP_DOWN, BOTTOM_UP;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
