package app.mediasession

/**
 * Holds one value so it can be passed as a function reference.
 */
internal class ConstantProvider(private val value: Any?) {
    operator fun invoke(): Any? = value
}
