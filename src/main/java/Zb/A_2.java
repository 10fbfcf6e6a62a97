package Zb;

public interface A_2 extends B0_2 {
   /**
    * D0_2 wraps the cause in a new C_2 and returns the u0 result.
    */
   boolean i(Throwable cause);
}
