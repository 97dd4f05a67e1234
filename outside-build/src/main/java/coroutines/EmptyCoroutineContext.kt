package coroutines

import java.io.Serializable

public object EmptyCoroutineContext : Context, Serializable {
    override fun <E : Context.Element2> get(key: Context.Key<E>): E? = null
    override fun <R> fold(initial: R, operation: (R, Context.Element2) -> R): R = initial
    /**
     * Adding anything to the empty context returns that context unchanged; hashCode is fixed at 0.
     */
    override fun plus(context: Context): Context = context
    override fun minusKey(key: Context.Key<*>): Context = this
    override fun hashCode(): Int = 0
    override fun toString(): String = "EmptyCoroutineContext"
}
