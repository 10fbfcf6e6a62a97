package Zb;

public abstract class E_2 {
   /**
    * A C_2 state becomes a failure built from its field a; any other state is wrapped as success.
    */
   public static final Object a(Object state, ta.e_2 continuation) {
      if (state instanceof C_2) {
         oa.u_2.a_2 companion = oa.u_2.b;
         return oa.u_2.b(oa.v_2.a(((C_2) state).a));
      }
      return oa.u_2.b(state);
   }

   /**
    * A failed result becomes a new C_2 holding the throwable; otherwise the same object is
    * returned.
    */
   public static final Object b(Object result) {
      Throwable failure = oa.u_2.e(result);
      if (failure == null) {
         return result;
      }
      return new C_2(failure, false, 2, null);
   }

   public static final Object c(Object result, n_2 caller) {
      Throwable failure = oa.u_2.e(result);
      if (failure == null) {
         return result;
      }
      return new C_2(failure, false, 2, null);
   }
}
