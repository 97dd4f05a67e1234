/*
 * Names the lifecycle stages a player can be in.
 */
package pl.wp.player.state

enum class StateName {
    NOT_INITIALIZED,
    INITIALIZING,
    PLAYING,
    PAUSED,
    MEDIA_FINISHED
}
