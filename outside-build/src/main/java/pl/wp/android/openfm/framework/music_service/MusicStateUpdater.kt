/*
 * Merges the latest track metadata and playing flag into one stream that refreshes the MusicWidget
 * and the notification. setMetadata and setPlaying feed two BehaviorSubjects. combineLatest emits
 * only once both subjects hold a value, and repeated values from either source are dropped. A
 * debounce on the io scheduler keeps only the last pair of a burst. Each pair that passes is
 * broadcast to MusicWidget as extras and also handed to the notification provider's
 * createNotification together with a NotificationMapper. The pipeline is subscribed once, at
 * construction. An error ends it and goes to the error reporter, or to stdout when no reporter is
 * set.
 */
package pl.wp.android.openfm.framework.music_service

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import core.app.player.error.AnalyticsHolder
import core.app.radio.domain.player.service.notification.NotificationMapper
import core.app.radio.domain.player.service.notification.UpdateNotification
import core.app.radio.domain.widget.update.MusicWidgetUpdater
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import pl.wp.android.openfm.ui.music_widget.MusicWidget
import pl.wp.android.openfm.utils.extensions.imageUri
import pl.wp.android.openfm.utils.extensions.stationId
import pl.wp.android.openfm.utils.extensions.stationPosition
import pl.wp.android.openfm.utils.extensions.trackId
import pl.wp.player.WPPlayerException

class MusicStateUpdater(
    private val musicWidgetUpdater: MusicWidgetUpdater,
    private val updateNotification: UpdateNotification
) {
    /**
     * Example: if both values are present and changes arrive at 0 ms and 150 ms, only the second
     * pair is emitted, at 350 ms.
     */
    private val debounceMillis: Long = 200

    /**
     * BehaviorSubjects replay their latest value, so a new track is paired with the playing state
     * that was last set, however long ago that was.
     */
    private val metadataSubject: BehaviorSubject<MediaMetadataCompat> = BehaviorSubject.create()
    private val isPlayingSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private var subscription = Observables.combineLatest(
        metadataSubject.distinctUntilChanged(),
        isPlayingSubject.distinctUntilChanged()
    )
        .debounce(debounceMillis, TimeUnit.MILLISECONDS, Schedulers.io())
        .doOnNext { (metadata, isPlaying) ->
            val updateIntent = Intent(musicWidgetUpdater.context, MusicWidget::class.java).apply {
                val updateBundle = Bundle().apply {
                    putString("station_id_extra", metadata.stationId())
                    putString("track_id_extra", metadata.trackId())
                    putString("image_uri_extra", metadata.imageUri())
                    putBoolean("is_playing_extra", isPlaying)
                    // The station position falls back to 1 when stationPosition() yields null.
                    putInt(
                        "station_position_extra",
                        metadata.stationPosition() ?: 1
                    )
                }
                putExtras(updateBundle)
            }

            // The broadcast is sent before the notification step, so the widget is already updated
            // even if that step fails afterwards.
            musicWidgetUpdater.context.sendBroadcast(updateIntent)
        }
        .s { (metadata, isPlaying) ->
            updateNotification.musicNotificationWithCoverProvider
                .createNotification(metadata, isPlaying)
                .y(NotificationMapper(updateNotification, isPlaying))
                .ignoreElements()
        }
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = {
                val error = WPPlayerException.from(it)
                val reporter = AnalyticsHolder.errorReporter
                if (reporter != null) reporter.report(error) else println(error)
            }
        )

    /**
     * Passing the same flag again is dropped by distinctUntilChanged and triggers no update.
     */
    fun setPlaying(isPlaying: Boolean) {
        isPlayingSubject.onNext(isPlaying)
    }

    /**
     * Each distinct metadata value restarts the debounce window.
     */
    fun setMetadata(metadata: MediaMetadataCompat) {
        metadataSubject.onNext(metadata)
    }
}
