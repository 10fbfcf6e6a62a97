package Zb;

import kotlin.coroutines.CoroutineContext;

public interface O_2 {
    /**
     * Single accessor; implementers decide which context they return.
     */
    CoroutineContext getCoroutineContext();
}
