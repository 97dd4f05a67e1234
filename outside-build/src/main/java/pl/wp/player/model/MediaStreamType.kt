/*
 * Maps each stream kind to the string that mediaStreamType reports.
 */
package pl.wp.player.model

enum class MediaStreamType(val value: String) {
    VIDEO("wideo"),
    AUDIO("audio")
}
