/*
 * Predicate object that passes only events whose clip type is IMA3.
 */
package pl.wp.player.statistic

import pl.wp.player.TrackableEvent
import pl.wp.player.entity.ClipType

object Ima3EventFilter12 : (TrackableEvent) -> Boolean {
    override fun invoke(event: TrackableEvent): Boolean = event.clipType == ClipType.IMA3
}
