/*
 * Base runtime error for the player, fatal by default; asNonFatal clears the flag and returns the
 * same instance. from() returns an existing WPPlayerException unchanged and wraps any other
 * throwable. Equality checks only the concrete class and the message.
 */
package pl.wp.player

open class WPPlayerException : RuntimeException {

    var fatal = true
        private set

    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)

    internal fun asNonFatal() = this.also { fatal = false }

    override fun equals(other: Any?) = other != null && this::class == other::class && this.message == (other as WPPlayerException).message

    internal companion object {

        fun from(throwable: Throwable) = (throwable as? WPPlayerException) ?: WPPlayerException(throwable)
    }
}
