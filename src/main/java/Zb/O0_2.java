package Zb;

public final class O0_2 implements g0_2, u_2 {
   /**
    * Single shared instance: a() does nothing, c() is always false, and getParent() is null.
    */
   public static final O0_2 a = new O0_2();

   private O0_2() {
   }

   @Override
   public void a() {
   }

   @Override
   public boolean c(Throwable cause) {
      return false;
   }

   @Override
   public B0_2 getParent() {
      return null;
   }

   @Override
   public String toString() {
      return "NonDisposableHandle";
   }
}
