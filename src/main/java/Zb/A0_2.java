package Zb;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.JobNode;

/**
 * Forwards each cause to the stored callback unchanged; w() always reports false.
 */
final class A0_2 extends JobNode {
   private final Function1 e;

   public A0_2(Function1 callback) {
      this.e = callback;
   }

   @Override
   public boolean getOnCancelling() {
      return false;
   }

   @Override
   public void invoke(Throwable cause) {
      this.e.invoke(cause);
   }
}
