package Zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.example.TorrentEngineRunner;

// Under Robolectric like the rest: android-all on the class path makes kotlin probe android.os.Build.
@RunWith(TorrentEngineRunner.class)
public class CoroutinePiecesTest {
    private final IllegalStateException boom = new IllegalStateException("boom");

    private static final class Completion implements Continuation<Object> {
        Object result = "none";

        @Override
        public CoroutineContext getContext() {
            return Dispatchers.getUnconfined();
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    @Test
    public void jobFromE0FailsThroughCompleteExceptionallyAndRunsCompletionNodes() {
        CompletableJob job = E0_2.a(null);
        List<Throwable> seen = new ArrayList<>();
        E0_2.l(job, false, new A0_2(cause -> seen.add((Throwable) cause)));
        assertTrue(job.completeExceptionally(boom));
        assertTrue(job.isCancelled());
        assertSame(boom, seen.get(0));
        assertFalse(E0_2.n(job));
    }

    @Test
    public void jobImplCopyFailsThroughIAndHandlesExceptionWhereAnAncestorDoes() {
        D0_2 job = new D0_2(null);
        assertFalse(job.getHandlesException$kotlinx_coroutines_core());
        assertFalse(new D0_2(JobKt.Job(null)).getHandlesException$kotlinx_coroutines_core());
        K0_2 coroutine = new K0_2(EmptyCoroutineContext.INSTANCE, (receiver, continuation) -> IntrinsicsKt.getCOROUTINE_SUSPENDED());
        assertTrue(new D0_2(new D0_2(coroutine)).getHandlesException$kotlinx_coroutines_core());
        assertTrue(job.i(boom));
        assertTrue(job.isCompleted() && job.isCancelled());
    }

    @Test
    public void handlerInTheContextReceivesTheFailureAndAFailingHandlerIsCombined() {
        Throwable[] handled = new Throwable[1];
        CoroutineExceptionHandler handler = CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, exception) -> {
            handled[0] = exception;
            return Unit.INSTANCE;
        });
        M_2.a(handler, boom);
        assertSame(boom, handled[0]);
        Throwable combined = M_2.b(boom, new IllegalArgumentException("handler"));
        assertEquals("handler", combined.getCause().getMessage());
        assertSame(boom, combined.getSuppressed()[0]);
        assertSame(boom, M_2.b(boom, boom));
    }

    @Test
    public void startModesRunTheBlockExceptLazy() {
        Function2<Object, Continuation<Object>, Object> block = (receiver, continuation) -> "ran " + receiver;
        for (Q_2 mode : new Q_2[] {Q_2.DEFAULT, Q_2.ATOMIC, Q_2.UNDISPATCHED}) {
            Completion completion = new Completion();
            mode.b(block, "x", completion);
            assertEquals("ran x", completion.result);
            assertFalse(mode.c());
        }
        Completion lazy = new Completion();
        Q_2.LAZY.b(block, "x", lazy);
        assertEquals("none", lazy.result);
        assertTrue(Q_2.LAZY.c());
    }

    @Test
    public void lazyCoroutinesStartOnlyWhenStarted() {
        boolean[] ran = new boolean[1];
        K0_2 standalone = new K0_2(EmptyCoroutineContext.INSTANCE, (receiver, continuation) -> {
            ran[0] = true;
            return Unit.INSTANCE;
        });
        assertFalse(ran[0]);
        assertTrue(standalone.start());
        assertTrue(ran[0] && standalone.isCompleted());
        J0_2 deferred = new J0_2(EmptyCoroutineContext.INSTANCE, (receiver, continuation) -> 42);
        assertFalse(deferred.isCompleted());
        deferred.start();
        assertTrue(deferred.isCompleted());
    }

    @Test
    public void completionStatesConvertFailuresBothWays() {
        Object failure = ResultKt.createFailure(boom);
        CompletedExceptionally state = (CompletedExceptionally) E_2.b(failure);
        assertSame(boom, state.cause);
        assertEquals("ok", E_2.b("ok"));
        assertEquals(failure.toString(), E_2.a(state, new Completion()).toString());
        assertEquals("value", E_2.a("value", new Completion()));
        assertNull(O0_2.a.getParent());
    }
}
