package coroutines

/**
 * Persistent context for the coroutine. It is an indexed set of [Element] instance.
 * An indexed set is a mix between a set and a map.
 * Every element in this set has a unique [Key].
 */
public interface CoroutineContext {
    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    public operator fun <E : Element> get(key: Key<E>): E?

    /**
     * Accumulates entries of this context starting with [initial] value and applying [operation]
     * from left to right to current accumulator value and each element of this context.
     */
    public fun <R> fold(initial: R, operation: (R, Element) -> R): R

    /**
     * Returns a context containing elements from this context and elements from  other [context].
     * The elements from this context with the same key as in the other one are dropped.
     */
    public operator fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else // fast path
            context.fold(this) { acc, element ->
                val removed = acc.minusKey(element.key)
                // If removing the key emptied the accumulator, the new element alone becomes the
                // context.
                if (removed === EmptyCoroutineContext) element else {
                    // make sure interceptor is always last in the context
                    val interceptor = removed[ContinuationInterceptor]
                    // With no interceptor present, the element is simply appended on the right.
                    if (interceptor == null) CombinedContext(removed, element) else {
                        // Take the interceptor out so it can be re-added after the new element;
                        // for example [A, I] plus B gives [A, B, I].
                        val left = removed.minusKey(ContinuationInterceptor)
                        // If the interceptor was the only remaining element, pair the element with
                        // it directly instead of wrapping an empty context.
                        if (left === EmptyCoroutineContext) CombinedContext(
                            element,
                            interceptor
                        ) else CombinedContext(
                            CombinedContext(left, element),
                            interceptor
                        )
                    }
                }
            }

    /**
     * Returns a context containing elements from this context, but without an element with
     * the specified [key].
     */
    public fun minusKey(key: Key<*>): CoroutineContext

    /**
     * Key for the elements of [CoroutineContext]. [E] is a type of element with this key.
     */
    public interface Key<E : Element>

    /**
     * An element of the [CoroutineContext]. An element of the context is a singleton context by itself.
     */
    public interface Element : CoroutineContext {
        /**
         * A key of this context element.
         */
        public val key: Key<*>

        /**
         * A single element matches only a key equal to its own.
         */
        public override operator fun <E : Element> get(key: Key<E>): E? =
            @Suppress("UNCHECKED_CAST")
            if (this.key == key) this as E else null

        /**
         * A single element applies the operation exactly once.
         */
        public override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(initial, this)

        /**
         * Removing its own key leaves the empty context; other keys leave it unchanged.
         */
        public override fun minusKey(key: Key<*>): CoroutineContext =
            if (this.key == key) EmptyCoroutineContext else this
    }
}
