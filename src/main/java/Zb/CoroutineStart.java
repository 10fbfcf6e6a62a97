/*
 * Picks how a coroutine block begins. invoke uses the cancellable start for DEFAULT, the plain
 * startCoroutine for ATOMIC and an immediate start on the calling thread for UNDISPATCHED. For
 * LAZY it returns without starting; the lazy coroutine classes run their stored continuation from
 * onStart instead.
 */
package Zb;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.CancellableKt;
import kotlinx.coroutines.intrinsics.UndispatchedKt;

public enum CoroutineStart {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED;

    /**
     * Built once from values() when the class initializes.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Starts the block in the way this start mode selects; LAZY does nothing here.
    public final void invoke(Function2 block, Object receiver, Continuation completion) {
        switch (this) {
            case DEFAULT:
                CancellableKt.startCoroutineCancellable(block, receiver, completion);
                return;
            case ATOMIC:
                ContinuationKt.startCoroutine(block, receiver, completion);
                return;
            case UNDISPATCHED:
                UndispatchedKt.startCoroutineUndispatched(block, receiver, completion);
                return;
            case LAZY:
                return;
            default:
                // Unreachable for the four declared constants.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Only LAZY reports true; the other three start in invoke.
     */
    public final boolean isLazy() {
        return this == LAZY;
    }
}
