/*
 * Adapts Mappers.map into a one-argument callback over tree nodes, with a shared instance for
 * reuse.
 */
package app.callbacks;

import app.tree.TreeNode;

import kotlin.jvm.functions.Function1;

class TreeMapper implements Function1 {
    public static final TreeMapper INSTANCE = new TreeMapper();

    public TreeMapper() {}

    @Override
    public Object invoke(Object node) {
        return Mappers.map((TreeNode)node);
    }
}
