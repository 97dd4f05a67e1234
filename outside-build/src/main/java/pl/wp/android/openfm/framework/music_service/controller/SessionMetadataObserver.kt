/*
 * Receives media descriptions as a function, maps each through the session controller's metadata
 * mapper and publishes the result on that controller's media session.
 */
package pl.wp.android.openfm.framework.music_service.controller

import android.support.v4.media.MediaDescriptionCompat
import radio.lib.app.framework.media.service.session.SessionController

internal class SessionMetadataObserver(
    private val sessionController: SessionController
) : (MediaDescriptionCompat) -> Unit {
    /**
     * Each emitted description is mapped and replaces the session's current metadata.
     */
    override fun invoke(description: MediaDescriptionCompat) {
        // Both the mapper and the media session come from this one controller.
        with(sessionController) {
            mediaSession.setMetadata(sessionMetadataMapper.metadata(description))
        }
    }
}
