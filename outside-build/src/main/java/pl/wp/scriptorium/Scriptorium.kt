/*
 * Fans each log call out to every registered LogScribe, and each dispatched event out to every
 * registered EventScribe. Both sets are process-wide state. register sorts scribes by type, so a
 * scribe that implements both interfaces lands in both sets. Calls made before any registration
 * reach nobody.
 */
package pl.wp.scriptorium

import lib.logging.core.scribes.api.EventScribe
import lib.logging.core.scribes.api.LogScribe
import lib.logging.core.scribes.api.Scribe

object Scriptorium {

    val loggers = mutableSetOf<LogScribe>()
    val eventListeners = mutableSetOf<EventScribe>()

    fun info(tag: String? = null, msg: String? = null, throwable: Throwable? = null) {
        loggers.forEach { it.info(tag, msg, throwable) }
    }

    fun verbose(tag: String? = null, msg: String? = null, throwable: Throwable? = null) {
        loggers.forEach { it.verbose(tag, msg, throwable) }
    }

    fun debug(tag: String? = null, msg: String? = null, throwable: Throwable? = null) {
        loggers.forEach { it.debug(tag, msg, throwable) }
    }

    fun warning(tag: String? = null, msg: String? = null, throwable: Throwable? = null) {
        loggers.forEach { it.warning(tag, msg, throwable) }
    }

    fun error(tag: String? = null, msg: String? = null, throwable: Throwable? = null) {
        loggers.forEach { it.error(tag, msg, throwable) }
    }

    interface Event

    fun dispatch(event: Event) {
        eventListeners.forEach { it.scribe(event) }
    }

    @Synchronized
    fun register(vararg targets: Scribe) {
        // A scribe registered twice stays once in each set, so it receives each message only once.
        loggers += targets.filterIsInstance<LogScribe>()
        eventListeners += targets.filterIsInstance<EventScribe>()
    }
}
