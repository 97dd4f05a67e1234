/*
 * Asks Android to stop InjectedMediaSessionService after recording a Sentry breadcrumb, so the
 * stop shows up in later error reports.
 */
package app.nowplaying

import android.content.Context
import android.content.Intent
import io.sentry.Sentry
import pl.wp.android.openfm.media.player_bridge.InjectedMediaSessionService

/**
 * Stops the InjectedMediaSessionService, leaving a breadcrumb for the stop.
 */
class MediaServiceStopper(private val context: Context) {
    fun stopMediaService(): Boolean {
        Sentry.addBreadcrumb("Phone UI stops the media session service", "service")
        // Returns true only if a running service was actually stopped, and false if it was not
        // running.
        return context.stopService(Intent(context, InjectedMediaSessionService::class.java))
    }
}
