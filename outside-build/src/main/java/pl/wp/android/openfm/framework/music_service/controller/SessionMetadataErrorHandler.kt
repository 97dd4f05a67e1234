package pl.wp.android.openfm.framework.music_service.controller

import radio.lib.app.framework.media.service.session.SessionController
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt

internal class SessionMetadataErrorHandler(
    private val sessionController: SessionController
) : (Throwable) -> Unit {
    /**
     * Handled exactly like playback state errors, through TypeUtilsKt.Z0 with the same controller.
     */
    override fun invoke(it: Throwable) {
        TypeUtilsKt.Z0(it, sessionController)
    }

}
