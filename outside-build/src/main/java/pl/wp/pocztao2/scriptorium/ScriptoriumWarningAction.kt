/*
 * Wraps one warning log call as an action that forwards tag, message and throwable to a given
 * LoggingTarget.
 */
package pl.wp.pocztao2.scriptorium

import pl.wp.scriptorium.core.target.base.LoggingTarget

class ScriptoriumWarningAction(val tag: String?, val message: String?, val throwable: Throwable?) : (LoggingTarget) -> Unit {
    override fun invoke(target: LoggingTarget) = target.warning(tag, message, throwable)
}
