package app.tree;

/**
 * A node of a tree with the value it holds.
 */
public final class TreeNode {
    private final Object value;

    public TreeNode(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
