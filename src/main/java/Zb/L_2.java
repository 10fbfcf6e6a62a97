package Zb;

import java.lang.reflect.InvocationTargetException;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public interface L_2 extends CoroutineContext.Element {
   /**
    * N is the single b_2 instance, and the private constructor keeps it the only one.
    */
   L_2.b_2 N = L_2.b_2.a;

   /**
    * May throw checked reflection exceptions; M_2.a catches any Throwable from it.
    */
   void O(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException;

   abstract class a_2 {
      /**
       * Each helper forwards to the matching CoroutineContext.Element.DefaultImpls method unchanged.
       */
      public static Object a(L_2 handler, Object initial, Function2 operation) {
         return CoroutineContext.Element.DefaultImpls.fold(handler, initial, operation);
      }

      public static CoroutineContext.Element b(L_2 handler, CoroutineContext.Key key) {
         return CoroutineContext.Element.DefaultImpls.get(handler, key);
      }

      public static CoroutineContext c(L_2 handler, CoroutineContext.Key key) {
         return CoroutineContext.Element.DefaultImpls.minusKey(handler, key);
      }

      public static CoroutineContext d(L_2 handler, CoroutineContext context) {
         return CoroutineContext.Element.DefaultImpls.plus(handler, context);
      }
   }

   final class b_2 implements CoroutineContext.Key {
      static final L_2.b_2 a = new L_2.b_2();

      private b_2() {
      }
   }
}
