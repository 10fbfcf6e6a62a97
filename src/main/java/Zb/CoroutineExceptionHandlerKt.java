/*
 * Passes a coroutine's exception to the CoroutineExceptionHandler in its context. If the context
 * has no handler, or the handler itself throws, the exception goes to the library's
 * uncaught-exception path instead. In the second case, handlerException joins both throwables so
 * neither is lost.
 */
package Zb;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImpl_commonKt;

public abstract class CoroutineExceptionHandlerKt {
   public static final void handleCoroutineException(CoroutineContext context, Throwable exception) {
      // A DispatchException is replaced by its cause before any handler sees it.
      if (exception instanceof DispatchException) {
         exception = ((DispatchException) exception).getCause();
      }
      try {
         // The handler is looked up by its context key; a context without one gives null and falls
         // through to the uncaught path below.
         CoroutineExceptionHandler handler = (CoroutineExceptionHandler) context.get(CoroutineExceptionHandler.Key);
         if (handler != null) {
            handler.handleException(context, exception);
            return;
         }
      } catch (Throwable thrown) {
         CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(context, handlerException(exception, thrown));
         return;
      }
      CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(context, exception);
   }

   public static final Throwable handlerException(Throwable originalException, Throwable thrownException) {
      // A handler that rethrows the exception it was given needs no wrapper, so the original comes
      // back unchanged.
      if (originalException == thrownException) {
         return originalException;
      }
      // For example, a handler throwing X while handling Y gives a RuntimeException with cause X
      // and Y as suppressed.
      RuntimeException exception = new RuntimeException("Exception while trying to handle coroutine exception", thrownException);
      ExceptionsKt.addSuppressed(exception, originalException);
      return exception;
   }
}
