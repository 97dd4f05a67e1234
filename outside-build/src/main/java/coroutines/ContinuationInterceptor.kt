/*
 * Defines a context element that wraps continuations and is looked up under its companion Key. Its
 * get and minusKey accept either that Key, matched by identity, or an AbstractCoroutineContextKey,
 * which matches only when it is a subkey of this element's key and tryCast accepts this element.
 */
package coroutines

import kotlin.coroutines.Continuation

/**
 * Context element that can wrap continuations with its
 * [interceptContinuation] method.
 */
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * Returns a wrapper for the [continuation].
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    /**
     * Releases the intercepted [continuation].
     */
    public fun releaseInterceptedContinuation(continuation: Continuation<*>)

    @Suppress("UNCHECKED_CAST")
    public override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is AbstractCoroutineContextKey<*, *>) {
            // A polymorphic key for an unrelated base key never matches, so get returns null.
            if (key.isSubKey(this.key)) {
                @Suppress("DEBUG_INFO_SMARTCAST")
                return key.tryCast(this) as? E
            }
            return null
        }
        // Any other key that is not the companion Key also yields null.
        return if (ContinuationInterceptor === key) this as E else null
    }

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is AbstractCoroutineContextKey<*, *>) {
            // Removal needs both checks, so a subkey whose tryCast rejects this element leaves it
            // in place.
            return if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        }
        return if (ContinuationInterceptor === key) EmptyCoroutineContext else this
    }

    /**
     * Key of this [ContinuationInterceptor].
     */
    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>
}
