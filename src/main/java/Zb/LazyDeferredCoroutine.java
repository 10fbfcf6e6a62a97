/*
 * Holds a deferred coroutine's block without running it until onStart. The constructor wraps the
 * block in an unintercepted continuation with this object as both receiver and completion, and
 * onStart launches it through the cancellable start.
 */
package Zb;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.CancellableKt;

final class LazyDeferredCoroutine extends DeferredCoroutineStub {
   private final Continuation continuation;

   public LazyDeferredCoroutine(CoroutineContext parentContext, Function2 block) {
      super(parentContext, false);
      // continuation is built once from block here; every onStart call reuses it.
      this.continuation = IntrinsicsKt.createCoroutineUnintercepted(block, this, this);
   }

   @Override
   protected void onStart() {
      CancellableKt.startCoroutineCancellable(this.continuation, this);
   }
}
