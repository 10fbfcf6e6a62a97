package Zb;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletedExceptionally;

public abstract class E_2 {
   /**
    * A CompletedExceptionally state becomes a failure built from its cause; any other state is wrapped as success.
    */
   public static final Object a(Object state, Continuation continuation) {
      if (state instanceof CompletedExceptionally) {
         Result.Companion companion = Result.Companion;
         return ResultKt.createFailure(((CompletedExceptionally) state).cause);
      }
      return state;
   }

   /**
    * A failed result becomes a new CompletedExceptionally holding the throwable; otherwise the same object is
    * returned.
    */
   public static final Object b(Object result) {
      Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
      if (failure == null) {
         return result;
      }
      return new CompletedExceptionally(failure, false);
   }

   public static final Object c(Object result, CancellableContinuation caller) {
      Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
      if (failure == null) {
         return result;
      }
      return new CompletedExceptionally(failure, false);
   }
}
