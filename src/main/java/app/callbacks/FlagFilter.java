/*
 * Wraps a fixed flag as a one-argument callback that passes each context, with that flag, to
 * Mappers.filter.
 */
package app.callbacks;

import app.tree.TreeContext;

import kotlin.jvm.functions.Function1;

class FlagFilter implements Function1 {
    private final boolean flag;

    public FlagFilter(boolean flag) {
        this.flag = flag;
    }

    @Override
    public Object invoke(Object context) {
        // A non-TreeContext argument fails this cast.
        return Mappers.filter(flag, (TreeContext)context);
    }
}
