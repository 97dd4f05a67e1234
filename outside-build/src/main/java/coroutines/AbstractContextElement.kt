package coroutines

/**
 * Base class for context elements that hold their own [key].
 */
public abstract class AbstractContextElement(public override val key: Context.Key<*>) : Context.Element2
