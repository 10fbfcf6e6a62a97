package Zb;

import kotlin.jvm.functions.Function1;

/**
 * Forwards each cause to the stored callback unchanged; w() always reports false.
 */
final class A0_2 extends G0_2 {
   private final Function1 e;

   public A0_2(Function1 callback) {
      this.e = callback;
   }

   @Override
   public boolean w() {
      return false;
   }

   @Override
   public void x(Throwable cause) {
      this.e.invoke(cause);
   }
}
