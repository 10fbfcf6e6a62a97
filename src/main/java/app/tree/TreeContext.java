package app.tree;

/**
 * Where a traversal stands: whether the current entry is flagged.
 */
public final class TreeContext {
    private final boolean flagged;

    public TreeContext(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
