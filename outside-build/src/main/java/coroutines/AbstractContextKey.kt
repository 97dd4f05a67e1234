package coroutines

/**
 * Key whose elements are derived from the elements of [baseKey] through [safeCast].
 */
public abstract class AbstractContextKey<
        B : Context.Element2, E : B>(
    baseKey: Context.Key<B>,
    private val safeCast: (element: Context.Element2) -> E?
) : Context.Key<E> {
    // root key of the chain of base keys
    private val topKey: Context.Key<*> = if (baseKey is AbstractContextKey<*, *>) baseKey.topKey else baseKey

    /**
     * Returns true if [key] is this key or its root key.
     */
    public fun isSubKey(key: Context.Key<*>): Boolean = key === this || topKey === key

    /**
     * Casts [element] to this key's element type, or returns null.
     */
    public fun tryCast(element: Context.Element2): E? = safeCast(element)
}
