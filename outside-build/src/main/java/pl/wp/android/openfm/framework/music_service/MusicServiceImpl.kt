/*
 * Runs playback as a media browser service. onCreate hands this service to the injected session
 * controllers, activates the media session, subscribes to player video-ad state, metadata and
 * events, publishes the session token, and creates the Wi-Fi and wake locks.
 * startForegroundNotification takes both locks and releaseLocks frees them; onDestroy disposes
 * subscriptions, unregisters the controller callback and releases the locks. Browsing is limited
 * to the system, this process and clients with this app's package name, and every browse request
 * gets no children.
 */
package pl.wp.android.openfm.framework.music_service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.text.format.DateUtils
import androidx.media.MediaBrowserServiceCompat
import common.modules.app.radio.framework.playback.MediaControllerCallback
import common.modules.app.radio.framework.playback.MusicService
import common.modules.app.radio.framework.playback.session.PlayingVideoAdHandler
import common.modules.app.radio.framework.playback.session.SessionController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import pl.wp.android.openfm.framework.music_service.controller.metadataErrorHandler
import pl.wp.android.openfm.framework.music_service.controller.metadataUpdater
import pl.wp.android.openfm.framework.music_service.controller.playerEventsErrorHandler
import pl.wp.android.openfm.framework.music_service.controller.playerEventsUpdater

internal class MusicServiceImpl : MediaBrowserServiceCompat(), MusicService {

    /**
     * The three controllers are injected lazily by Koin, so each is resolved on first access.
     */
    private val mediaController by inject<MediaControllerCompat>()
    private val sessionController by inject<MediaControllerCallback>()
    private val notificationController by inject<SessionController>()
    /**
     * Both locks stay null until onCreate; the Wi-Fi lock also stays null if the Wi-Fi service
     * can't be obtained, and the ?. calls then skip it.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override val metadata
        get() = mediaController.metadata

    override fun stopForegroundNotification(removeNotification: Boolean) {
        stopForeground(removeNotification)
    }

    /**
     * A lock is released only while held, so a repeated call finds nothing held and does nothing.
     */
    override fun releaseLocks() {
        if (wifiLock?.isHeld == true) {
            wifiLock?.release()
        }

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    override fun stopMusicService() {
        stopSelf()
    }

    override fun startForegroundNotification(id: Int, notification: Notification) {
        wifiLock?.acquire()
        // The wake lock expires on its own after 4 × 3,600,000 ms = 14,400,000 ms, even if
        // releaseLocks is never reached.
        wakeLock?.acquire(DateUtils.HOUR_IN_MILLIS * 4)

        startForeground(id, notification)
    }

    override fun onCreate() {
        super.onCreate()

        // With no launcher intent, pendingIntent is null and no session activity is set.
        val launcherIntent = packageManager?.getLaunchIntentForPackage(packageName)
        val pendingIntent = launcherIntent?.let {
            PendingIntent.getActivity(this, 0, it, 0)
        }

        notificationController.run {
            notificationBuilder.attach(this@MusicServiceImpl, audioPlayer)
            // Gives the session callback proxy a way back to this service.
            mediaSessionCallbackProxy.musicServiceHolder.musicService = this@MusicServiceImpl

            // Video-ad state is watched on the computation scheduler, and this subscription is
            // kept in the proxy's own disposables rather than the notification controller's.
            mediaSessionCallbackProxy.disposables.add(
                mediaSessionCallbackProxy.audioPlayer.observeIsPlayingVideoAd()
                    .subscribeOn(Schedulers.computation())
                    .subscribe(PlayingVideoAdHandler(mediaSessionCallbackProxy))
            )
            mediaSession.run {
                isActive = true
                setCallback(mediaSessionCallbackProxy, null)
                setSessionActivity(pendingIntent)
            }
            // Repeated identical metadata is dropped, and updates and errors are both handled on
            // the io scheduler.
            disposables.add(
                audioPlayer.observeMetadata()
                    .observeOn(Schedulers.io())
                    .distinctUntilChanged()
                    .subscribeBy(
                        onError = notificationController.metadataErrorHandler(),
                        onNext = notificationController.metadataUpdater()
                    )
            )
            // Player events are deduplicated on io, then delivered to the handlers on the main
            // thread, unlike metadata.
            disposables.add(
                audioPlayer.observePlayerEvents()
                    .observeOn(Schedulers.io())
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = notificationController.playerEventsErrorHandler(),
                        onNext = notificationController.playerEventsUpdater()
                    )
            )

            // Publishing the token lets browser clients connect to this session, so it comes after
            // the session is active and has its callback.
            sessionToken = mediaSession.sessionToken

            // Paired with the unregisterCallback call in onDestroy.
            mediaController.registerCallback(sessionController, null)
        }
        wifiLock = (application.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WIFI_LOCK_TAG")
            ?.apply {
                // Repeated acquires from startForegroundNotification do not stack.
                setReferenceCounted(false)
            }
        // Like the Wi-Fi lock, this wake lock is not reference counted, so one release frees it.
        wakeLock = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                ":WAKE_LOCK_TAG"
            )
            .apply {
                setReferenceCounted(false)
            }
    }

    /**
     * Teardown runs roughly in reverse of onCreate: controller subscription, controller callback,
     * notification subscriptions, then locks.
     */
    override fun onDestroy() {
        sessionController.subscriptionHolder.disposable?.dispose()
        mediaController.unregisterCallback(sessionController)
        notificationController.disposeAll()
        releaseLocks()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {

        // Only the system, this app's own process or a client with this app's package name gets a root.
        return if (Process.SYSTEM_UID != clientUid &&
            Process.myUid() != clientUid &&
            applicationContext.packageName != clientPackageName) {
            // A null root refuses the client's connection.
            null
        } else BrowserRoot("__ROOT__", null)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // Each parent id gets an empty list, sent at once.
        result.sendResult(emptyList())
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // Removing the task disposes only the notification controller's subscriptions; the service
        // keeps running and any held locks stay held.
        notificationController.disposeAll()
    }

    /**
     * The system won't recreate the service after killing it, and the start intent is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = Service.START_NOT_STICKY
}
