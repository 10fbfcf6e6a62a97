package Zb;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.JobNode;

/**
 * Forwards each cause to the stored callback unchanged; getOnCancelling() always reports false.
 */
final class InvokeOnCompletion extends JobNode {
   private final Function1 handler;

   public InvokeOnCompletion(Function1 callback) {
      this.handler = callback;
   }

   @Override
   public boolean getOnCancelling() {
      return false;
   }

   @Override
   public void invoke(Throwable cause) {
      this.handler.invoke(cause);
   }
}
