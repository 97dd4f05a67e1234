/*
 * Increment helpers using getAndAdd(1) and addAndGet(1), returning the old and new value
 * respectively.
 */
package app.util

import java.util.concurrent.atomic.AtomicInteger

public fun AtomicInteger.getAndIncrement(): Int {
    return getAndAdd(1)
}

public fun AtomicInteger.incrementAndGet(): Int {
    return addAndGet(1)
}
