package Zb;

public interface O_2 {
    /**
     * Single accessor; implementers decide which context they return.
     */
    ta.i_2 getCoroutineContext();
}
