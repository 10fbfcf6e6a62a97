// Stand-in for kotlinx.coroutines.StandaloneCoroutine, which is package-private in the library and
// so cannot be extended from package Zb: a coroutine whose uncaught failure goes to the context's
// exception handler.
package Zb;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

class StandaloneCoroutineStub extends AbstractCoroutine<Unit> {
   StandaloneCoroutineStub(CoroutineContext parentContext, boolean active) {
      super(parentContext, true, active);
   }

   @Override
   protected boolean handleJobException(Throwable exception) {
      CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), exception);
      return true;
   }
}
