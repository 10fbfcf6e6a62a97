package Zb;

import ec.o_2;

public final class M0_2 extends o_2 implements w0_2 {
   @Override
   public boolean b() {
      // Always true.
      return true;
   }

   @Override
   public M0_2 d() {
      return this;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
