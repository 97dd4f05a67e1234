/*
 * Turns a bundle into the ping Completable for its URL, with failure and success reporting
 * attached.
 */
package pl.wp.player.statistic

import io.reactivex.Completable
import player.engine.core.tracking.TrackingBundle
import player.engine.core.tracking.TrackingEventServiceImpl

class TrackingPingSubscription(private val service: TrackingEventServiceImpl) : (TrackingBundle) -> Completable {
    override fun invoke(bundle: TrackingBundle): Completable = bundle.url.let {
        // An unknown URL throws from !! right here, before any Completable exists.
        service.pingUrlProvider.pingUrls()[it]!!
                .doOnError(TrackingFailureReporter(bundle))
                .doOnComplete(TrackingSuccessReporter(bundle))
    }
}
