package app.callbacks;

import app.tree.TreeContext;
import app.tree.TreeNode;

/**
 * The bodies of the tree callbacks FlagFilter and TreeMapper.
 */
final class Mappers {
    private Mappers() {}

    /** Keeps a context whose flag equals the wanted one. */
    static Boolean filter(boolean flag, TreeContext context) {
        return context.isFlagged() == flag;
    }

    /** A node maps to the value it holds; null maps to null. */
    static Object map(TreeNode node) {
        return node == null ? null : node.getValue();
    }
}
