package Zb;

import kotlin.jvm.functions.Function2;

final class K0_2 extends U0_2 {
   private final ta.e_2 d;

   public K0_2(ta.i_2 parentContext, Function2 block) {
      super(parentContext, false);
      // d is built once from block here; every E0 call reuses it.
      this.d = ua.b_2.a(block, this, this);
   }

   @Override
   protected void E0() {
      fc.a_2.c(this.d, this);
   }
}
