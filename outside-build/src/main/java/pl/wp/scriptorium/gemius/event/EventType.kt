/*
 * Enumerates six Gemius event kinds, from full page views to data.
 */
package pl.wp.scriptorium.gemius.event

enum class EventType {
    FULL_PAGEVIEW,
    PARTIAL_PAGEVIEW,
    SONAR,
    ACTION,
    STREAM,
    DATA
}
