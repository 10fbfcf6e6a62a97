package Zb;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletedExceptionally;

public abstract class CompletionStateKt {
   /**
    * A CompletedExceptionally state becomes a failure built from its cause; any other state is wrapped as success.
    */
   public static final Object recoverResult(Object state, Continuation continuation) {
      if (state instanceof CompletedExceptionally) {
         return ResultKt.createFailure(((CompletedExceptionally) state).cause);
      }
      return state;
   }

   /**
    * A failed result becomes a new CompletedExceptionally holding the throwable; otherwise the same object is
    * returned.
    */
   public static final Object toState(Object result) {
      Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
      if (failure == null) {
         return result;
      }
      return new CompletedExceptionally(failure, false);
   }

   public static final Object toState(Object result, CancellableContinuation caller) {
      Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
      if (failure == null) {
         return result;
      }
      return new CompletedExceptionally(failure, false);
   }
}
