package Zb;

import kotlinx.coroutines.Job;

public interface CompletableJob extends Job {
   /**
    * JobImpl wraps the cause in a new CompletedExceptionally and returns the makeCompleting result.
    */
   boolean completeExceptionally(Throwable cause);
}
