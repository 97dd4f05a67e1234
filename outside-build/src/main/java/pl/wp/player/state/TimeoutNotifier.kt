/*
 * Consumer that tells the cast manager about a timeout on every value it receives, including null.
 */
package pl.wp.player.state

import app.media.player.cast.CastManager
import io.reactivex.functions.Consumer

class TimeoutNotifier<T>(val castManager: CastManager) : Consumer<Long> {
    override fun accept(t: Long?) {
        castManager.notifyAboutTimeout()
    }
}
