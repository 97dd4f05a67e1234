/*
 * Predicate that is true for PlayerState.DEAD and false for every other state.
 */
package pl.wp.player.statistic

object DeadStateFilter : (state: PlayerState) -> Boolean {
    override fun invoke(state: PlayerState): Boolean = state == PlayerState.DEAD
}
