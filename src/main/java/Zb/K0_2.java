package Zb;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.CancellableKt;

final class K0_2 extends StandaloneCoroutineStub {
   private final Continuation d;

   public K0_2(CoroutineContext parentContext, Function2 block) {
      super(parentContext, false);
      // d is built once from block here; every onStart call reuses it.
      this.d = IntrinsicsKt.createCoroutineUnintercepted(block, this, this);
   }

   @Override
   protected void onStart() {
      CancellableKt.startCoroutineCancellable(this.d, this);
   }
}
