package coroutines

/**
 * Key whose elements are derived from the elements of [baseKey] through [safeCast].
 */
public abstract class AbstractCoroutineContextKey<
        B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    // root key of the chain of base keys
    private val topKey: CoroutineContext.Key<*> = if (baseKey is AbstractCoroutineContextKey<*, *>) baseKey.topKey else baseKey

    /**
     * Returns true if [key] is this key or its root key.
     */
    public fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topKey === key

    /**
     * Casts [element] to this key's element type, or returns null.
     */
    public fun tryCast(element: CoroutineContext.Element): E? = safeCast(element)
}
