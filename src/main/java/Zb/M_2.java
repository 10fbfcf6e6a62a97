package Zb;

public abstract class M_2 {
   public static final void a(ta.i_2 context, Throwable exception) {
      // An a0_2 is replaced by its cause before any handler sees it.
      if (exception instanceof a0_2) {
         exception = ((a0_2) exception).getCause();
      }
      try {
         L_2 handler = (L_2) context.a(L_2.N);
         if (handler != null) {
            handler.O(context, exception);
            return;
         }
      } catch (Throwable thrown) {
         // If the handler itself throws, both throwables go on together.
         ec.g_2.a(context, b(exception, thrown));
         return;
      }
      // Reached only when the context has no handler.
      ec.g_2.a(context, exception);
   }

   public static final Throwable b(Throwable originalException, Throwable thrownException) {
      // The same throwable is returned as is rather than wrapped in itself.
      if (originalException == thrownException) {
         return originalException;
      }
      RuntimeException exception = new RuntimeException("Exception while trying to handle coroutine exception", thrownException);
      oa.g_2.a(exception, originalException);
      return exception;
   }
}
