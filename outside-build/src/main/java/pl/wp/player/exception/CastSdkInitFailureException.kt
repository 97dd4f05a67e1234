package pl.wp.player.exception

import com.google.android.gms.common.GoogleApiAvailability
import pl.wp.player.WPPlayerException

/** It is being thrown if Google Cast SDK initialization failure happened. */
internal class CastSdkInitFailureException(
    castComponentName: String,
    cause: Throwable
) : WPPlayerException(cause) {

    /**
     * Reports the GoogleApiAvailability version constant and the cause's string form, since the
     * message is overridden.
     */
    override val message: String =
        "$castComponentName failed to initialize. PlayServices versionCode: ${GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE}.\n" +
            "Caused by: $cause"
}
