package pl.wp.android.openfm.framework.music_service.controller

import radio.lib.app.framework.media.service.session.SessionController
import pl.wp.android.openfm.utils.extensions.reportAsError

internal class SessionMetadataErrorHandler(
    private val sessionController: SessionController
) : (Throwable) -> Unit {
    /**
     * Handled exactly like playback state errors, through reportAsError with the same controller.
     */
    override fun invoke(error: Throwable) {
        error.reportAsError(sessionController)
    }

}
