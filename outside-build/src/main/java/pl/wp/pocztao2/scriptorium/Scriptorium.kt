/*
 * Fans log calls and events out to registered targets: addLoggers sorts each target into the
 * logger set, the listener set or both, and each log or broadcast method calls every member of the
 * matching set.
 */
package pl.wp.pocztao2.scriptorium

import pl.wp.scriptorium.core.Event
import pl.wp.scriptorium.core.target.base.EventTarget
import pl.wp.scriptorium.core.target.base.LoggingTarget
import pl.wp.scriptorium.core.target.base.ScriptoriumTarget

object Scriptorium {
    @JvmField
    val loggers = mutableSetOf<LoggingTarget>()
    @JvmField
    val eventListeners = mutableSetOf<EventTarget>()

    /**
     * With no loggers registered, the call does nothing.
     */
    @JvmStatic
    fun logError(tag: String? = null, message: String? = null, throwable: Throwable? = null) = loggers.forEach { it.error(tag, message, throwable) }

    @JvmStatic
    fun logInfo(tag: String? = null, message: String? = null, throwable: Throwable? = null) = loggers.forEach { it.info(tag, message, throwable) }

    /**
     * Listeners run in the order they were first added, since mutableSetOf keeps insertion order
     * and a repeated target is stored once.
     */
    @JvmStatic
    fun broadcastEvent(event: Event) = eventListeners.forEach { it.onEvent(event) }

    @JvmStatic
    @Synchronized
    fun addLoggers(vararg targets: ScriptoriumTarget) {
        // A target implementing both interfaces lands in both sets; other targets are dropped.
        loggers.addAll(targets.filterIsInstance<LoggingTarget>())
        eventListeners.addAll(targets.filterIsInstance<EventTarget>())
    }

}
