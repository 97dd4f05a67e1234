package pl.wp.scriptorium.scribes.base

// When creating custom scribe errors, make sure to extend this class
open class ScribeError(
    message: String? = null,
    cause: Throwable? = null
) : Throwable(message, cause)
