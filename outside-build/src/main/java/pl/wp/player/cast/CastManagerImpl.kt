/*
 * Bridges the Google Cast framework to the player's CastManager by turning session and remote
 * media status callbacks into one replayed stream of CastEvent values. The CastContext is created
 * lazily and stays null when cast settings are absent, casting is disabled or the SDK fails to
 * start; every operation then does nothing. The constructor merges session and status events, tags
 * them with the current device name and clip metadata, and feeds them into a ReplaySubject. Manual
 * timeout, button-error and load-failure events go into the same subject. startListening must be
 * called to hook the session listener and to attach the media callbacks on each connection change.
 */
package pl.wp.player.cast

import android.content.Context
import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.ReplaySubject
import org.json.JSONObject
import pl.wp.player.WPPlayerException
import pl.wp.player.cast.CastEventType.BUTTON_INIT_ERROR
import pl.wp.player.cast.CastEventType.LOAD_FAILED
import pl.wp.player.cast.CastEventType.TIMEOUT
import pl.wp.player.exception.CastSdkInitFailureException
import sdk.player.core.PlayerSettings
import sdk.player.core.analytics.AnalyticsHolder
import sdk.player.core.cast.CastEvent
import sdk.player.core.cast.CastManager
import sdk.player.core.cast.callback.ProgressListener
import sdk.player.core.cast.callback.RemoteClientCallback
import sdk.player.core.cast.callback.SessionListener
import sdk.player.core.cast.model.ClipMetadata
import sdk.player.core.config.remote.cast.CastAvailability

class CastManagerImpl(context: Context) : CastManager {

    private val contentType = "video/mp4"
    /**
     * Evaluated once on first access, which happens during construction through isConnected(). A
     * null result, including one caused by an SDK failure, is cached, so casting stays off for the
     * lifetime of this instance.
     */
    private val castContext: CastContext? by lazy {
        PlayerSettings.castSettings?.let {
            if (CastAvailability.isEnabled) {
                try {
                    CastContext.getSharedInstance(context)
                } catch (e: Exception) {
                    val error = CastSdkInitFailureException("CastContext", e)
                    val reporter = AnalyticsHolder.errorReporter
                    if (reporter != null) reporter.report(error) else println(error)
                    null
                }
            } else {
                null
            }
        }
    }
    private val disposables = CompositeDisposable()
    private val progressListener = ProgressListener()
    private val sessionListener = SessionListener()
    /**
     * The lambda re-reads remoteMediaClient on each call, so it follows whichever session is
     * current rather than the one present at construction.
     */
    private val remoteClientCallback = RemoteClientCallback { remoteMediaClient }
    /**
     * Replays every past event to each new subscriber, so late subscribers and the
     * connection-change subscription in startListening see the full history.
     */
    private val castEvents = ReplaySubject.create<CastEvent>()

    init {
        // Device name and metadata are read as each event passes through the map, not when its
        // source fired.
        val subscription = Observable.merge(
            remoteClientCallback.statusEvents,
            sessionListener.sessionEvents
        )
            .map { CastEvent(it, castDeviceName, currentMetadata) }
            .doOnNext {
                // Refresh the media status whenever the connection changes
                if (it.isConnectionChange) {
                    remoteClientCallback.onStatusUpdated()
                }
            }
            .doOnError {
                // An error ends the merged subscription, so later session and status events stop
                // flowing. castEvents itself is never terminated and still accepts manual
                // emissions.
                val error = WPPlayerException.from(it)
                val reporter = AnalyticsHolder.errorReporter
                if (reporter != null) reporter.report(error) else println(error)
            }.share()
            .subscribe(castEvents::onNext) { /* already reported by doOnError */ }

        disposables.add(subscription)

        if (isConnected()) {
            castContext?.sessionManager?.currentCastSession
            // When a session is already connected at construction, the session listener has not
            // been registered yet, so it is reset and a status refresh is requested right away.
            sessionListener.reset()
            remoteClientCallback.onStatusUpdated()
        }
    }

    override fun startListening() {
        castContext?.sessionManager?.addSessionManagerListener(
            sessionListener,
            CastSession::class.java
        )
        // Because castEvents replays, a connection change emitted before this call also triggers
        // registration. 200 is the progress update interval in milliseconds.
        val subscription = castEvents.filter { it.isConnectionChange }
            .subscribe {
                remoteMediaClient?.registerCallback(remoteClientCallback)
                remoteMediaClient?.addProgressListener(progressListener, 200)
            }
        disposables.add(subscription)
    }

    override fun getCastEvents(): Observable<CastEvent> = castEvents

    override fun emitButtonInitError() {
        castEvents.onNext(CastEvent(BUTTON_INIT_ERROR, castDeviceName, currentMetadata))
    }

    override fun emitTimeout() {
        castEvents.onNext(CastEvent(TIMEOUT, castDeviceName, currentMetadata))
    }

    /**
     * Without a session nothing is loaded. The whole ClipMetadata is also sent as Gson JSON custom
     * data, which getCurrentMetadata parses back from the current item.
     */
    override fun loadMedia(url: String, metadata: ClipMetadata?) {
        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW)

        metadata?.title?.let { mediaMetadata.putString(MediaMetadata.KEY_TITLE, it) }
        metadata?.subtitle?.let { mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, it) }
        metadata?.imageUrl?.let { mediaMetadata.addImage(WebImage(Uri.parse(it))) }

        val result = remoteMediaClient?.load(
            MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(mediaMetadata)
                .setCustomData(metadata?.let { JSONObject(Gson().toJson(it)) })
                .build(),
            MediaLoadOptions.Builder().build()
        )
        result?.addStatusListener {
            // Only this status code produces an event, and that LOAD_FAILED event is built without
            // a device name or metadata; any other result is ignored.
            if (it.statusCode == 2100) {
                castEvents.onNext(CastEvent(LOAD_FAILED))
            }
        }
    }

    override fun getCurrentMetadata(): ClipMetadata? {
        // Null when there is no session, no current item, no custom data, or custom data that does
        // not parse as metadata.
        val customData = remoteMediaClient?.currentItem?.media?.customData ?: return null
        return try {
            Gson().fromJson(customData.toString(), ClipMetadata::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    /**
     * Both getters walk the current session again on every read and give null when there is no
     * context, session or device.
     */
    private val castDeviceName: String?
        get() = castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName

    private val remoteMediaClient: RemoteMediaClient?
        get() = castContext?.sessionManager?.currentCastSession?.remoteMediaClient

    /**
     * Comparing with true turns a missing context or session into false.
     */
    override fun isConnected(): Boolean = castContext?.sessionManager?.currentCastSession?.isConnected == true

    override fun pause() {
        // Pause acts only while playing and play only while paused; other states and a missing
        // session are ignored.
        remoteMediaClient?.let { if (it.isPlaying) it.pause() }
    }

    override fun play() {
        remoteMediaClient?.let { if (it.isPaused) it.play() }
    }
}
