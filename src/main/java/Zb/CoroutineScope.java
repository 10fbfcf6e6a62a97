/*
 * Declares the single accessor through which a scope exposes its coroutine context.
 */
package Zb;

import kotlin.coroutines.CoroutineContext;

public interface CoroutineScope {
    CoroutineContext getCoroutineContext();
}
