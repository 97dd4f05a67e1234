/*
 * Each call pushes ClipEvent.Visibility onto the given ads loader's event subject, as a
 * no-argument function.
 */
package pl.wp.player.ima3.impl

import pl.wp.player.model.ClipEvent
import sdk.video.core.ima.player.Ima3PlayerAdsLoader

class VisibilityEventEmitter(
    private val loader: Ima3PlayerAdsLoader
) : () -> Unit {

    override fun invoke() {
        loader.eventSubject.onNext(ClipEvent.Visibility)
    }
}
