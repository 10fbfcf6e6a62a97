package Zb;

import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

public final class O0_2 implements DisposableHandle, ChildHandle {
   /**
    * Single shared instance: dispose() does nothing, childCancelled() is always false, and getParent() is null.
    */
   public static final O0_2 a = new O0_2();

   private O0_2() {
   }

   @Override
   public void dispose() {
   }

   @Override
   public boolean childCancelled(Throwable cause) {
      return false;
   }

   @Override
   public Job getParent() {
      return null;
   }

   @Override
   public String toString() {
      return "NonDisposableHandle";
   }
}
