/*
 * Static entry points for creating jobs, cancelling them, registering completion callbacks and
 * checking whether a job is active, each passed straight to kotlinx.coroutines.JobKt. The $default
 * overloads read only the mask, replace the omitted arguments with their defaults and then
 * delegate; the trailing Object parameter is never read.
 */
package Zb;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobNode;

public abstract class JobKt {
   /**
    * Every method forwards its arguments unchanged to the matching kotlinx.coroutines.JobKt function and returns its
    * result. None adds checks of its own.
    */
   public static final CompletableJob Job(Job parent) {
      return kotlinx.coroutines.JobKt.Job(parent);
   }

   /**
    * The $default variants take an extra mask and Object; a set mask bit stands for the default
    * of that argument.
    */
   public static CompletableJob Job$default(Job parent, int mask, Object marker) {
      // Bit 1 stands for parent, so Job$default(p, 1, null) creates a job with no parent.
      return kotlinx.coroutines.JobKt.Job((mask & 1) != 0 ? null : parent);
   }

   public static final void cancel(Job job, String message, Throwable cause) {
      kotlinx.coroutines.JobKt.cancel(job, message, cause);
   }

   public static final void cancel(CoroutineContext context, CancellationException cause) {
      kotlinx.coroutines.JobKt.cancel(context, cause);
   }

   public static void cancel$default(Job job, String message, Throwable cause, int mask, Object marker) {
      // Only bit 2, which stands for cause, is read here: mask 2 cancels with the given message
      // and a null cause.
      kotlinx.coroutines.JobKt.cancel(job, message, (mask & 2) != 0 ? null : cause);
   }

   public static void cancel$default(CoroutineContext context, CancellationException cause, int mask, Object marker) {
      // Bit 1 stands for cause, so mask 1 cancels the context's job with a null cause.
      kotlinx.coroutines.JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
   }

   public static final Object cancelAndJoin(Job job, Continuation continuation) {
      return kotlinx.coroutines.JobKt.cancelAndJoin(job, continuation);
   }

   public static final DisposableHandle disposeOnCompletion(Job job, DisposableHandle handle) {
      return kotlinx.coroutines.JobKt.disposeOnCompletion(job, handle);
   }

   public static final void ensureActive(Job job) {
      kotlinx.coroutines.JobKt.ensureActive(job);
   }

   public static final void ensureActive(CoroutineContext context) {
      kotlinx.coroutines.JobKt.ensureActive(context);
   }

   public static final Job getJob(CoroutineContext context) {
      return kotlinx.coroutines.JobKt.getJob(context);
   }

   public static final DisposableHandle invokeOnCompletion(Job job, boolean flag, JobNode node) {
      return kotlinx.coroutines.JobKt.invokeOnCompletion(job, flag, node);
   }

   public static DisposableHandle invokeOnCompletion$default(Job job, boolean flag, JobNode node, int mask, Object marker) {
      // Bit 1 stands for flag, so mask 1 passes true whatever flag holds.
      return kotlinx.coroutines.JobKt.invokeOnCompletion(job, (mask & 1) != 0 ? true : flag, node);
   }

   public static final boolean isActive(CoroutineContext context) {
      return kotlinx.coroutines.JobKt.isActive(context);
   }
}
