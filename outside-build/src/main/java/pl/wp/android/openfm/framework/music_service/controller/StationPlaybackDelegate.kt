/*
 * Drives a station stream player through reactive pipelines. The onPlay, onStopRequested and
 * onSkipRequested callbacks push PlayerAction values into a subject. startPlayback initializes the
 * player and subscribes three pipelines: actions become stream requests that are loaded and
 * played; station changes become metadata updates; ad socket messages become midroll updates.
 * startPlayback has to run before those callbacks, or their actions are lost. All subscriptions
 * share one CompositeDisposable, which destroy releases.
 */
package pl.wp.android.openfm.framework.music_service.controller

import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat

import app.core.common.base.data.remote.ads.AdMessageParser
import app.core.common.base.data.remote.ads.AdQuestFetcher
import app.core.common.base.data.remote.ads.AdQuestListMapper
import app.core.common.base.data.remote.ads.AdQuestNotifier
import app.core.common.base.data.remote.ads.AdQuestSelector
import app.core.common.base.data.remote.ads.AdQuestToObservable
import app.core.common.base.data.remote.ads.AdSocketRepository
import app.core.common.base.data.remote.ads.ConnectAndObserve
import app.core.common.base.data.remote.ads.QuestListMapper
import app.core.common.base.playback.station.usecase.GetStationMetadata
import app.core.common.base.playback.station.usecase.GetStationStreamUrl
import app.core.common.base.playback.station.usecase.GetStreamRequestByPlayerAction
import app.core.common.base.playback.station.usecase.MidrollMapper
import app.core.common.base.playback.station.usecase.PlayerActionLogger
import app.core.common.base.playback.station.usecase.PlayerActionStreams
import app.core.common.base.playback.station.usecase.StationMetadataMapper
import app.core.common.base.playback.station.usecase.StreamErrorHandler
import app.core.common.base.playback.station.usecase.delegate.PlaybackDelegate
import app.core.common.base.playback.player.AudioPlayer
import app.core.common.base.playback.player.stream.StreamPlayer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.flatMapIterable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import pl.wp.android.openfm.domain.model.StreamRequest
import pl.wp.android.openfm.utils.extensions.reportAsError

internal class StationPlaybackDelegate(
    val getStreamRequestByPlayerAction: GetStreamRequestByPlayerAction,
    val getStationMetadata: GetStationMetadata,
    val adSocketRepository: AdSocketRepository,
    val getStationStreamUrl: GetStationStreamUrl
) : PlaybackDelegate {
    /**
     * A PublishSubject delivers only to current subscribers, so actions emitted before
     * startPlayback subscribes are dropped.
     */
    val playerActions = PublishSubject.create<PlayerAction>()
    val stationChanges = PublishSubject.create<StreamRequest>()
    /**
     * Once destroy has disposed it, a CompositeDisposable disposes anything added afterwards at
     * once, so subscriptions made after destroy end immediately.
     */
    private var disposables = CompositeDisposable()

    override fun onPlay(player: StreamPlayer, stationId: Int, extras: Bundle?) {
        // The station id goes into the Play field named position. withPreroll is false when extras
        // is null or has no "with_preroll" key.
        playerActions.onNext(
            PlayerAction.Play(
                stationId,
                extras?.getBoolean("with_preroll") ?: false
            )
        )
    }

    override fun onStopRequested(player: StreamPlayer) {
        playerActions.onNext(PlayerAction.Stop)
    }

    override fun onSkipRequested(player: StreamPlayer) {
        playerActions.onNext(PlayerAction.Skip)
    }

    override fun startPlayback(context: Context, player: StreamPlayer) {
        player.initialize(context)

        // switchMapSingle drops the pending request of an earlier action when a newer one arrives,
        // so only the latest action loads. retry() with no argument resubscribes after every error
        // that StreamErrorHandler has seen, so a failure does not end the pipeline. Loading and
        // playing run on the main thread, and each played request opens a new ad socket
        // connection.
        playerActions
            .observeOn(Schedulers.io())
            .switchMapSingle(PlayerActionStreams(this, player))
            .doOnNext(PlayerActionLogger(this))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(StreamErrorHandler(this))
            .retry()
            .subscribeBy(
                onError = { it.reportAsError(this) },
                onNext = { streamRequest: StreamRequest ->
                    val stationId = streamRequest.station.id
                    val withPreroll = streamRequest.playPreroll

                    player.load(
                        uri = getStationStreamUrl(stationId),
                        stationId = stationId,
                        withPreroll = withPreroll
                    )
                    player.play()

                    adSocketRepository.connect()
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(
                            onError = { it.reportAsError(this) }
                        ).addTo(disposables)
                }
            )
            .addTo(disposables)

        // switchMap discards metadata still loading for the previous station once a new
        // StreamRequest arrives.
        stationChanges
            .observeOn(Schedulers.io())
            .switchMap(StationMetadataMapper(this))
            .subscribeBy(
                onError = { it.reportAsError(this) },
                onNext = player::updateMetadata
            ).addTo(disposables)

        // withLatestFrom emits only after the player has produced at least one media description,
        // so quests that arrive earlier are dropped. A midroll uses the URI and station id of the
        // description current at that moment. The station id is null when the extras hold no Int
        // under that key.
        adSocketRepository.connect()
            .flatMapObservable(ConnectAndObserve(adSocketRepository))
            .map(AdMessageParser)
            .f(AdQuestFetcher(adSocketRepository))
            .map(AdQuestListMapper(adSocketRepository))
            .map(QuestListMapper(adSocketRepository))
            .flatMapIterable()
            .t(AdQuestNotifier(adSocketRepository))
            .filter(AdQuestSelector)
            .flatMap(AdQuestToObservable(adSocketRepository))
            .withLatestFrom(player.observeMediaDescription())
            .subscribeOn(Schedulers.io())
            .filter(MidrollMapper(this))
            .subscribeBy(
                onError = { it.reportAsError(this) },
                onNext = {
                    val (_, mediaDescription) = it

                    player.updateMidroll(
                        url = mediaDescription.mediaUri.toString(),
                        stationId = mediaDescription.getStationId()
                    )
                }
            ).addTo(disposables)
    }

    /**
     * Disconnects the ad socket, but the pipelines stay subscribed until destroy.
     */
    override fun onStop(player: StreamPlayer) {
        player.stop()
        adSocketRepository.disconnect()
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { it.reportAsError(this) }
            ).addTo(disposables)
    }

    override fun pausePlayback(player: StreamPlayer) {
        player.pause()
    }

    override fun retryPlayback(player: StreamPlayer) {
        player.retry()
    }

    /**
     * An initialized player that is not playing (for example, paused) gets 1591; an uninitialized
     * or playing player gets 4.
     */
    override fun getReconnectDelay(player: AudioPlayer): Long =
        if (player.isInitialized && !player.isPlaying) {
            1591L
        } else {
            4L
        }

    /**
     * Ends every pipeline and any socket connect or disconnect still in flight.
     */
    override fun destroy() {
        disposables.dispose()
    }

    // Station id stored in the media description extras, if any.
    private fun MediaDescriptionCompat.getStationId(): Int? =
        extras?.get("ms_extras_station_id") as? Int

    /**
     * The actions that the pipeline in startPlayback consumes; Play holds the station id in
     * position.
     */
    sealed class PlayerAction {
        data class Play(val position: Int, val withPreroll: Boolean = false) : PlayerAction()
        object Stop : PlayerAction()
        object Skip : PlayerAction()
    }
}
