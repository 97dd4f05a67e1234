/*
 * Wraps failures from the Gemius scribe's send chain as ScribeError subclasses.
 */
package pl.wp.scriptorium.gemius

import pl.wp.scriptorium.scribes.base.ScribeError

class GemiusScribeError(
    message: String? = null,
    cause: Throwable? = null
) : ScribeError(message, cause)
