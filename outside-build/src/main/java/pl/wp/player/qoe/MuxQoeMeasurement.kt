/*
 * Receives clip configuration and error callbacks from the player as both a QoeListener and a
 * QoeErrorListener. The exception logger comes from a provider on first use, and change
 * notifications go through a subject that defaults to a fresh PublishSubject.
 */
package pl.wp.player.qoe

import app.player.core.config.ClipConfig
import app.player.core.qoe.QoeListener
import app.player.core.qoe.error.listener.QoeErrorListener
import app.player.core.qoe.error.logger.QoeErrorLogger
import app.player.core.qoe.provider.MuxStatsExoPlayerProvider
import app.player.core.qoe.provider.WpPlayerExceptionLoggerProvider

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import pl.wp.player.WPPlayerException

internal class MuxQoeMeasurement(
    wpPlayerExceptionLoggerProvider: WpPlayerExceptionLoggerProvider = WpPlayerExceptionLoggerProvider.Default,
    muxStatsExoPlayerProvider: MuxStatsExoPlayerProvider = MuxStatsExoPlayerProvider.Default,
    private val qoeDataChanges: Subject<Unit> = PublishSubject.create()
) : QoeListener, QoeErrorListener {

    /**
     * Lazy, so the provider is asked only on the first read and gets this object as its listener;
     * the logger it returns may be null.
     */
    private val wpPlayerExceptionLogger: QoeErrorLogger? by lazy { wpPlayerExceptionLoggerProvider.provideWpPlayerExceptionLogger(this) }


    override fun onClipConfig(clipConfig: ClipConfig) {
        // Only non-live clips reach the URL access, and a null url is passed over by the safe
        // call.
        if (!clipConfig.isLive) {
            clipConfig.url?.length
        }
    }


    override fun onCdn(cdn: String) {}
    override fun onPlayerException(error: WPPlayerException) {}
    override fun onError(code: Int, errorMessage: String) {}

}
