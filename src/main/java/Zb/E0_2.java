package Zb;

import java.util.concurrent.CancellationException;

public abstract class E0_2 {
   /**
    * Every method forwards its arguments unchanged to the same-named F0_2 method and returns its
    * result. None adds checks of its own.
    */
   public static final A_2 a(B0_2 parent) {
      return F0_2.a(parent);
   }

   /**
    * The non-final variants take an extra int and Object and pass both along untouched.
    */
   public static A_2 b(B0_2 parent, int mask, Object marker) {
      return F0_2.b(parent, mask, marker);
   }

   public static final void c(B0_2 job, String message, Throwable cause) {
      F0_2.c(job, message, cause);
   }

   public static final void d(ta.i_2 context, CancellationException cause) {
      F0_2.d(context, cause);
   }

   public static void e(B0_2 job, String message, Throwable cause, int mask, Object marker) {
      F0_2.e(job, message, cause, mask, marker);
   }

   public static void f(ta.i_2 context, CancellationException cause, int mask, Object marker) {
      F0_2.f(context, cause, mask, marker);
   }

   public static final Object g(B0_2 job, ta.e_2 continuation) {
      return F0_2.g(job, continuation);
   }

   public static final g0_2 h(B0_2 job, g0_2 handle) {
      return F0_2.h(job, handle);
   }

   public static final void i(B0_2 job) {
      F0_2.i(job);
   }

   public static final void j(ta.i_2 context) {
      F0_2.j(context);
   }

   public static final B0_2 k(ta.i_2 context) {
      return F0_2.k(context);
   }

   public static final g0_2 l(B0_2 job, boolean flag, G0_2 node) {
      return F0_2.l(job, flag, node);
   }

   public static g0_2 m(B0_2 job, boolean flag, G0_2 node, int mask, Object marker) {
      return F0_2.m(job, flag, node, mask, marker);
   }

   public static final boolean n(ta.i_2 context) {
      return F0_2.n(context);
   }
}
