/*
 * A lock-free list head that always reports itself active and serves as its own list.
 */
package Zb;

import kotlinx.coroutines.internal.LockFreeLinkedListHead;

public final class NodeList extends LockFreeLinkedListHead {
   public boolean isActive() {
      // Always true.
      return true;
   }

   public NodeList getList() {
      return this;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
