// Stand-in for kotlinx.coroutines.DeferredCoroutine, which is package-private in the library and so
// cannot be extended from package Zb: a coroutine that keeps its result as its completion state.
package Zb;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;

class DeferredCoroutineStub extends AbstractCoroutine<Object> {
   DeferredCoroutineStub(CoroutineContext parentContext, boolean active) {
      super(parentContext, true, active);
   }
}
