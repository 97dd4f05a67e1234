/*
 * Moves a music service into and out of the foreground. Starting asks the notification provider
 * for a notification built from the service's metadata, on the io scheduler, and enters the
 * foreground with each notification it emits. Stopping exits the foreground, stops the service and
 * cleans it up. The subscription made on start goes into a composite that the stop path also uses.
 * Notification errors are wrapped in WPPlayerException and sent to the error reporter, or printed
 * when no reporter is set.
 */
package pl.wp.android.openfm.framework.music_service

import core.app.player.error.AnalyticsHolder
import core.app.radio.domain.player.service.MusicService
import core.app.radio.domain.player.service.MusicServiceUpdater
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import pl.wp.android.openfm.framework.music_service.notification.MusicNotificationWithCoverProvider
import pl.wp.player.WPPlayerException

class MusicServiceUpdaterImpl(
    private val notificationProvider: MusicNotificationWithCoverProvider
) : MusicServiceUpdater {

    private var disposables = CompositeDisposable()

    override fun stopForegroundService(musicService: MusicService, isPlaying: Boolean) {
        disposables.d()
        musicService.exitForeground(isPlaying)
        musicService.stopService()
        musicService.cleanUp()
    }

    override fun startForegroundService(musicService: MusicService) {
        // The notification is always requested with the playing flag set to true, and every
        // emitted notification re-enters the foreground under the same fixed id.
        disposables.add(
            notificationProvider.createNotification(musicService.getMetadata(), true)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        val error = WPPlayerException.from(it)
                        val reporter = AnalyticsHolder.errorReporter
                        if (reporter != null) reporter.report(error) else println(error)
                    },
                    onNext = {
                        musicService.enterForeground(979, it)
                    }
                )
        )
    }
}
