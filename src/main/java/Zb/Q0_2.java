package Zb;

import java.util.concurrent.CancellationException;

public interface Q0_2 extends B0_2 {
    /**
     * d0 is declared to return a CancellationException.
     */
    CancellationException d0();
}
