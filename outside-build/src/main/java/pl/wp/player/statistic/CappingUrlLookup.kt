/*
 * Looks the key up in the service's ping URL table, which is fetched anew on each call; a key with
 * no entry gives null.
 */
package pl.wp.player.statistic

import io.reactivex.Completable
import player.engine.core.tracking.TrackingEventServiceImpl

class CappingUrlLookup(private val service: TrackingEventServiceImpl) : (String) -> Completable? {
    override fun invoke(key: String): Completable? = service.pingUrlProvider.pingUrls()[key]
}
