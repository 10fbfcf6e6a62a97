/*
 * Base for main-thread dispatchers that adds parallelism limiting and a naming helper, which
 * recognises Dispatchers.Main and its immediate variant.
 */
package Zb;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.internal.LimitedDispatcherKt;

public abstract class MainCoroutineDispatcher extends CoroutineDispatcher {
   @Override
   public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
      // An invalid count is rejected here before any dispatcher is returned.
      LimitedDispatcherKt.checkParallelism(parallelism);
      return LimitedDispatcherKt.namedOrThis(this, name);
   }

   /**
    * Returns null when this dispatcher is neither the main dispatcher nor its immediate form, so
    * callers must supply their own description.
    */
   protected final String toStringInternalImpl() {
      kotlinx.coroutines.MainCoroutineDispatcher main = Dispatchers.getMain();
      if ((Object) this == main) {
         return "Dispatchers.Main";
      }
      kotlinx.coroutines.MainCoroutineDispatcher immediate = null;
      try {
         immediate = main.getImmediate();
      } catch (UnsupportedOperationException e) {
         // No immediate variant available.
      }
      // When getImmediate threw, immediate stays null and this comparison is false.
      if ((Object) this == immediate) {
         return "Dispatchers.Main.immediate";
      }
      return null;
   }

   public abstract MainCoroutineDispatcher getImmediate();
}
