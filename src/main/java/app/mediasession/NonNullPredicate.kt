/*
 * Reports whether a value is non-null; it serves as a dedupe key.
 */
package app.mediasession

internal object NonNullPredicate {
    operator fun invoke(value: Any?) = value != null
}
