/*
 * Checks jobs, start modes, exception handlers and completion states from the coroutine classes in
 * this package, alongside kotlinx.coroutines. Each test builds its objects directly, with no scope
 * or thread pool, so every block, handler and completion runs on the test thread before the next
 * assertion. One shared IllegalStateException serves as the failure, so assertSame can follow that
 * exact instance through handlers and states.
 */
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

    /**
     * Its context is Unconfined, so an eager start resumes it on the calling thread before invoke
     * returns. The initial value none shows that resumeWith was never called.
     */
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
    public void jobFromTheJobKtCopyFailsThroughCompleteExceptionallyAndRunsCompletionNodes() {
        // Job(null) makes a root job with no parent.
        CompletableJob job = Zb.JobKt.Job(null);
        List<Throwable> seen = new ArrayList<>();
        // The handler records the cause it receives so the test can compare it with the failure.
        Zb.JobKt.invokeOnCompletion(job, false, new InvokeOnCompletion(cause -> seen.add((Throwable) cause)));
        // true means this call moved the job into failure. With no children the job finishes at
        // once, so the handler has already run by the next lines.
        assertTrue(job.completeExceptionally(boom));
        assertTrue(job.isCancelled());
        assertSame(boom, seen.get(0));
        assertFalse(Zb.JobKt.isActive(job));
    }

    @Test
    public void jobImplCopyFailsThroughCompleteExceptionallyAndHandlesExceptionWhereAnAncestorDoes() {
        JobImpl job = new JobImpl(null);
        // A job without a parent does not handle exceptions itself, and neither does one whose
        // parent is a plain Job.
        assertFalse(job.getHandlesException$kotlinx_coroutines_core());
        assertFalse(new JobImpl(JobKt.Job(null)).getHandlesException$kotlinx_coroutines_core());
        // The block only returns COROUTINE_SUSPENDED, and the coroutine is never started; it
        // serves only as an ancestor.
        LazyStandaloneCoroutine coroutine = new LazyStandaloneCoroutine(EmptyCoroutineContext.INSTANCE, (receiver, continuation) -> IntrinsicsKt.getCOROUTINE_SUSPENDED());
        // The coroutine is the grandparent here, yet the outer job reports true, so the check
        // looks past a parent job to ancestors further up.
        assertTrue(new JobImpl(new JobImpl(coroutine)).getHandlesException$kotlinx_coroutines_core());
        assertTrue(job.completeExceptionally(boom));
        // A root job with no children finishes at once, so it ends both completed and cancelled.
        assertTrue(job.isCompleted() && job.isCancelled());
    }

    @Test
    public void handlerInTheContextReceivesTheFailureAndAFailingHandlerIsCombined() {
        Throwable[] handled = new Throwable[1];
        // Java must return Kotlin's Unit value explicitly from the handler lambda.
        CoroutineExceptionHandler handler = CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, exception) -> {
            handled[0] = exception;
            return Unit.INSTANCE;
        });
        // The handler is itself a context element, so passing it as the context routes the
        // exception straight to it.
        Zb.CoroutineExceptionHandlerKt.handleCoroutineException(handler, boom);
        assertSame(boom, handled[0]);
        // When the handler throws, its exception becomes the cause of a new exception, and the
        // original failure is attached as suppressed.
        Throwable combined = Zb.CoroutineExceptionHandlerKt.handlerException(boom, new IllegalArgumentException("handler"));
        assertEquals("handler", combined.getCause().getMessage());
        assertSame(boom, combined.getSuppressed()[0]);
        // If the handler throws the original failure itself, that same instance comes back with
        // nothing wrapped.
        assertSame(boom, Zb.CoroutineExceptionHandlerKt.handlerException(boom, boom));
    }

    @Test
    public void startModesRunTheBlockExceptLazy() {
        // The block never suspends, so its return value reaches the completion during invoke.
        Function2<Object, Continuation<Object>, Object> block = (receiver, continuation) -> "ran " + receiver;
        // The three eager modes must all deliver the block's result and report themselves as not
        // lazy.
        for (CoroutineStart mode : new CoroutineStart[] {CoroutineStart.DEFAULT, CoroutineStart.ATOMIC, CoroutineStart.UNDISPATCHED}) {
            Completion completion = new Completion();
            mode.invoke(block, "x", completion);
            assertEquals("ran x", completion.result);
            assertFalse(mode.isLazy());
        }
        Completion lazy = new Completion();
        // LAZY does nothing on invoke, leaving the completion at its marker.
        CoroutineStart.LAZY.invoke(block, "x", lazy);
        assertEquals("none", lazy.result);
        assertTrue(CoroutineStart.LAZY.isLazy());
    }

    @Test
    public void lazyCoroutinesStartOnlyWhenStarted() {
        boolean[] ran = new boolean[1];
        // The flag shows whether start actually ran the block.
        LazyStandaloneCoroutine standalone = new LazyStandaloneCoroutine(EmptyCoroutineContext.INSTANCE, (receiver, continuation) -> {
            ran[0] = true;
            return Unit.INSTANCE;
        });
        assertFalse(ran[0]);
        // start returns true on the first start of a lazy coroutine.
        assertTrue(standalone.start());
        assertTrue(ran[0] && standalone.isCompleted());
        // Even though its block returns 42 at once, the deferred completes only after start.
        LazyDeferredCoroutine deferred = new LazyDeferredCoroutine(EmptyCoroutineContext.INSTANCE, (receiver, continuation) -> 42);
        assertFalse(deferred.isCompleted());
        deferred.start();
        assertTrue(deferred.isCompleted());
    }

    @Test
    public void completionStatesConvertFailuresBothWays() {
        // createFailure wraps boom as a Result failure, which toState turns into
        // CompletedExceptionally with boom as its cause.
        Object failure = ResultKt.createFailure(boom);
        CompletedExceptionally state = (CompletedExceptionally) CompletionStateKt.toState(failure);
        assertSame(boom, state.cause);
        // A successful value passes through toState unchanged.
        assertEquals("ok", CompletionStateKt.toState("ok"));
        // recoverResult turns the state back into a failure that prints like the one created
        // above, and returns a plain value as it is.
        assertEquals(failure.toString(), CompletionStateKt.recoverResult(state, new Completion()).toString());
        assertEquals("value", CompletionStateKt.recoverResult("value", new Completion()));
        // The shared non-disposable handle reports no parent.
        assertNull(NonDisposableHandle.INSTANCE.getParent());
    }
}
