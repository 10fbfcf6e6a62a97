package Zb;

public class D0_2 extends H0_2 implements A_2 {
   private final boolean c;

   public D0_2(B0_2 parentJob) {
      super(true);
      this.n0(parentJob);
      // c is computed once here, so c0() does not reflect later changes up the parent chain.
      this.c = this.U0();
   }

   // Walks up the chain of parent jobs until one of them returns true from c0().
   private final boolean U0() {
      u_2 parentHandle = this.h0();
      G0_2 parentNode;
      // A handle that is not a v_2 ends the walk with false.
      if (parentHandle instanceof v_2) {
         parentNode = (v_2) parentHandle;
      } else {
         parentNode = null;
      }
      if (parentNode != null) {
         H0_2 job = parentNode.v();
         if (job != null) {
            do {
               if (job.c0()) {
                  return true;
               }
               u_2 nextHandle = job.h0();
               G0_2 nextNode;
               if (nextHandle instanceof v_2) {
                  nextNode = (v_2) nextHandle;
               } else {
                  nextNode = null;
               }
               if (nextNode == null) {
                  return false;
               }
               job = nextNode.v();
            } while (job != null);
         }
      }
      return false;
   }

   @Override
   public boolean c0() {
      return this.c;
   }

   @Override
   public boolean e0() {
      // Always true for every instance.
      return true;
   }

   @Override
   public boolean i(Throwable cause) {
      return this.u0(new C_2(cause, false, 2, null));
   }
}
