/*
 * Open error type extending Throwable directly, with optional message and cause passed through
 * unchanged.
 */
package pl.wp.pocztao2.scriptorium.scribes.base

open class ScribeError(message : String? = null,
                       cause : Throwable? = null
) : Throwable(message, cause)
