package Zb;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public interface Q0_2 extends Job {
    /**
     * d0 is declared to return a CancellationException.
     */
    CancellationException d0();
}
