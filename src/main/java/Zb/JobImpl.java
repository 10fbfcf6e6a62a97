package Zb;

import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobNode;
import kotlinx.coroutines.JobSupport;

public class JobImpl extends JobSupport implements CompletableJob {
   private final boolean handlesException;

   public JobImpl(Job parentJob) {
      super(true);
      this.initParentJob(parentJob);
      // handlesException is computed once here, so getHandlesException$kotlinx_coroutines_core() does not reflect later changes up the parent chain.
      this.handlesException = this.handlesException();
   }

   // Walks up the chain of parent jobs until one of them returns true from getHandlesException$kotlinx_coroutines_core().
   private final boolean handlesException() {
      ChildHandle parentHandle = this.getParentHandle$kotlinx_coroutines_core();
      JobNode parentNode;
      // A handle that is not a JobNode ends the walk with false.
      if (parentHandle instanceof JobNode) {
         parentNode = (JobNode) parentHandle;
      } else {
         parentNode = null;
      }
      if (parentNode != null) {
         JobSupport job = parentNode.getJob();
         if (job != null) {
            do {
               if (job.getHandlesException$kotlinx_coroutines_core()) {
                  return true;
               }
               ChildHandle nextHandle = job.getParentHandle$kotlinx_coroutines_core();
               JobNode nextNode;
               if (nextHandle instanceof JobNode) {
                  nextNode = (JobNode) nextHandle;
               } else {
                  nextNode = null;
               }
               if (nextNode == null) {
                  return false;
               }
               job = nextNode.getJob();
            } while (job != null);
         }
      }
      return false;
   }

   @Override
   public boolean getHandlesException$kotlinx_coroutines_core() {
      return this.handlesException;
   }

   @Override
   public boolean getOnCancelComplete$kotlinx_coroutines_core() {
      // Always true for every instance.
      return true;
   }

   @Override
   public boolean completeExceptionally(Throwable cause) {
      return this.makeCompleting$kotlinx_coroutines_core(new CompletedExceptionally(cause, false));
   }
}
