package coroutines

/**
 * Base class for context elements that hold their own [key].
 */
public abstract class AbstractCoroutineContextElement(public override val key: CoroutineContext.Key<*>) : CoroutineContext.Element
