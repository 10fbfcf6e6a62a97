package Zb;

public abstract class L0_2 extends K_2 {
   @Override
   public K_2 i1(int parallelism, String name) {
      ec.m_2.a(parallelism);
      return ec.m_2.b(this, name);
   }

   /**
    * Returns null unless this is the main instance or its immediate variant, so callers must
    * handle null.
    */
   protected final String l1() {
      L0_2 main = e0_2.c();
      if (this == main) {
         return "Dispatchers.Main";
      }
      L0_2 immediate = null;
      try {
         immediate = main.k1();
      } catch (UnsupportedOperationException e) {
         // No immediate variant available.
      }
      // When k1 threw, immediate stays null and this comparison is false.
      if (this == immediate) {
         return "Dispatchers.Main.immediate";
      }
      return null;
   }

   public abstract L0_2 k1();
}
