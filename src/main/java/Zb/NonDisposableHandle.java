package Zb;

import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

public final class NonDisposableHandle implements DisposableHandle, ChildHandle {
   /**
    * Single shared instance: dispose() does nothing, childCancelled() is always false, and getParent() is null.
    */
   public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

   private NonDisposableHandle() {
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
