package pl.wp.player

/**
 * Not a WPPlayerException, so from() wraps it and it has no fatal flag.
 */
internal class WPPlayerWarning(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
