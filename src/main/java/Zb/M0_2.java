package Zb;

import kotlinx.coroutines.internal.LockFreeLinkedListHead;

public final class M0_2 extends LockFreeLinkedListHead {
   public boolean b() {
      // Always true.
      return true;
   }

   public M0_2 d() {
      return this;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
