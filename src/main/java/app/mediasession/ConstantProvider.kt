/*
 * Holds one fixed value and returns it on every call, as a supplier function.
 */
package app.mediasession

internal class ConstantProvider<T>(private val value: T) {
    operator fun invoke(): T = value
}
