package Zb;

import java.lang.reflect.InvocationTargetException;

import kotlin.jvm.functions.Function2;

public interface L_2 extends ta.i_2.b_2 {
   /**
    * N is the single b_2 instance, and the private constructor keeps it the only one.
    */
   L_2.b_2 N = L_2.b_2.a;

   /**
    * May throw checked reflection exceptions; M_2.a catches any Throwable from it.
    */
   void O(ta.i_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException;

   abstract class a_2 {
      /**
       * Each helper forwards to the matching ta.i_2.b_2.a_2 method unchanged.
       */
      public static Object a(L_2 handler, Object initial, Function2 operation) {
         return ta.i_2.b_2.a_2.a(handler, initial, operation);
      }

      public static ta.i_2.b_2 b(L_2 handler, ta.i_2.c_2 key) {
         return ta.i_2.b_2.a_2.b(handler, key);
      }

      public static ta.i_2 c(L_2 handler, ta.i_2.c_2 key) {
         return ta.i_2.b_2.a_2.c(handler, key);
      }

      public static ta.i_2 d(L_2 handler, ta.i_2 context) {
         return ta.i_2.b_2.a_2.d(handler, context);
      }
   }

   final class b_2 implements ta.i_2.c_2 {
      static final L_2.b_2 a = new L_2.b_2();

      private b_2() {
      }
   }
}
