package Zb;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.JobNode;

public abstract class E0_2 {
   /**
    * Every method forwards its arguments unchanged to the matching JobKt function and returns its
    * result. None adds checks of its own.
    */
   public static final CompletableJob a(Job parent) {
      return JobKt.Job(parent);
   }

   /**
    * The non-final variants take an extra mask and Object; a set mask bit stands for the default
    * of that argument.
    */
   public static CompletableJob b(Job parent, int mask, Object marker) {
      return JobKt.Job((mask & 1) != 0 ? null : parent);
   }

   public static final void c(Job job, String message, Throwable cause) {
      JobKt.cancel(job, message, cause);
   }

   public static final void d(CoroutineContext context, CancellationException cause) {
      JobKt.cancel(context, cause);
   }

   public static void e(Job job, String message, Throwable cause, int mask, Object marker) {
      JobKt.cancel(job, message, (mask & 2) != 0 ? null : cause);
   }

   public static void f(CoroutineContext context, CancellationException cause, int mask, Object marker) {
      JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
   }

   public static final Object g(Job job, Continuation continuation) {
      return JobKt.cancelAndJoin(job, continuation);
   }

   public static final DisposableHandle h(Job job, DisposableHandle handle) {
      return JobKt.disposeOnCompletion(job, handle);
   }

   public static final void i(Job job) {
      JobKt.ensureActive(job);
   }

   public static final void j(CoroutineContext context) {
      JobKt.ensureActive(context);
   }

   public static final Job k(CoroutineContext context) {
      return JobKt.getJob(context);
   }

   public static final DisposableHandle l(Job job, boolean flag, JobNode node) {
      return JobKt.invokeOnCompletion(job, flag, node);
   }

   public static DisposableHandle m(Job job, boolean flag, JobNode node, int mask, Object marker) {
      return JobKt.invokeOnCompletion(job, (mask & 1) != 0 ? true : flag, node);
   }

   public static final boolean n(CoroutineContext context) {
      return JobKt.isActive(context);
   }
}
