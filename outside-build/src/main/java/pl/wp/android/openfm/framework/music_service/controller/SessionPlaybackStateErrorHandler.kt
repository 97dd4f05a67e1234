package pl.wp.android.openfm.framework.music_service.controller

import radio.lib.app.framework.media.service.session.SessionController
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt

internal class SessionPlaybackStateErrorHandler(
    private val sessionController: SessionController
) : (Throwable) -> Unit {
    /**
     * Shares TypeUtilsKt.Z0 with the metadata handler, so both streams fail alike.
     */
    override fun invoke(it: Throwable) {
        TypeUtilsKt.Z0(it, sessionController)
    }
}
