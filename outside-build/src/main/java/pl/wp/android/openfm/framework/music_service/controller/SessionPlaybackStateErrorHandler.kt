package pl.wp.android.openfm.framework.music_service.controller

import radio.lib.app.framework.media.service.session.SessionController
import pl.wp.android.openfm.utils.extensions.reportAsError

internal class SessionPlaybackStateErrorHandler(
    private val sessionController: SessionController
) : (Throwable) -> Unit {
    /**
     * Shares reportAsError with the metadata handler, so both streams fail alike.
     */
    override fun invoke(error: Throwable) {
        error.reportAsError(sessionController)
    }
}
