package Zb;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public interface ParentJob extends Job {
    /**
     * getChildJobCancellationCause is declared to return a CancellationException.
     */
    CancellationException getChildJobCancellationCause();
}
