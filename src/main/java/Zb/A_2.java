package Zb;

import kotlinx.coroutines.Job;

public interface A_2 extends Job {
   /**
    * D0_2 wraps the cause in a new CompletedExceptionally and returns the u0 result.
    */
   boolean i(Throwable cause);
}
