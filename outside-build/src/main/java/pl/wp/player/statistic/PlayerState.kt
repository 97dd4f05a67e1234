/*
 * Five player states, of which DeadStateFilter matches only DEAD.
 */
package pl.wp.player.statistic

enum class PlayerState {
    INITIALIZING, PLAYING, ERROR, DEAD, OTHER
}
