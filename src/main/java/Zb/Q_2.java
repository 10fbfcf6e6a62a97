package Zb;

import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function2;

public enum Q_2 {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED;

    private static final EnumEntries f = va.a_2.a(values());

    // Starts the block in the way this start mode selects; LAZY does nothing here.
    public final void b(Function2 block, Object receiver, ta.e_2 completion) {
        switch (this) {
            case DEFAULT:
                fc.a_2.b(block, receiver, completion);
                return;
            case ATOMIC:
                ta.g_2.b(block, receiver, completion);
                return;
            case UNDISPATCHED:
                fc.b_2.c(block, receiver, completion);
                return;
            case LAZY:
                return;
            default:
                throw new oa.r_2();
        }
    }

    /**
     * Only LAZY reports true; the other three start in b.
     */
    public final boolean c() {
        return this == LAZY;
    }
}
