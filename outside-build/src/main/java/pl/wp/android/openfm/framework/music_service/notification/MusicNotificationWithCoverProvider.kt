/*
 * Builds music notifications that carry cover art. Construction registers the notification channel
 * on Android O and later. createNotification then asks the cover source for the track's artwork
 * and turns each emitted bitmap into a Notification through MusicNotificationProvider. When
 * metadata or its fields are missing, placeholder title and subtitle strings are used instead.
 */
package pl.wp.android.openfm.framework.music_service.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import app.core.main.base.framework.music.notification.CreateNotificationChannel
import app.core.main.base.framework.music.notification.GetNotificationCoverWithCache
import app.core.main.base.framework.music.notification.MusicNotificationProvider
import app.core.main.base.util.resources.GetString
import io.reactivex.Observable
import pl.wp.android.openfm.R

class MusicNotificationWithCoverProvider(
    private val musicNotificationProvider: MusicNotificationProvider,
    private val getString: GetString,
    private val getNotificationCoverWithCache: GetNotificationCoverWithCache,
    createNotificationChannel: CreateNotificationChannel
) {

    init {
        // the channel is not created for UI test builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !"prodGoogle".contains("uiTest")) {
            val notificationChannel = NotificationChannel(
                "open_fm_music_notification_channel",
                createNotificationChannel.stringProvider.context.getString(R.string.music_player_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Turning off vibration and setting a null sound with null attributes makes this
                // channel silent. Once a channel exists, Android keeps its user-facing settings,
                // so later changes here won't apply to it.
                enableVibration(false)
                setSound(null, null)
            }
            createNotificationChannel.notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Both placeholders are read from resources once, on first use.
     */
    private val defaultTitle: String by lazy {
        getString.getString(R.string.music_player_notification_title_placeholder)
    }
    private val defaultSubtitle: String by lazy {
        getString.getString(R.string.music_player_notification_subtitle_placeholder)
    }

    /**
     * Each bitmap the cover Observable emits becomes one notification. With null metadata, a null
     * artwork URL is passed and both placeholder texts are used.
     */
    fun createNotification(metadata: MediaMetadataCompat?, isPlaying: Boolean): Observable<Notification> =
        getNotificationCoverWithCache(
            metadata?.artworkUrl
        ).map { bitmap ->
            musicNotificationProvider(
                title = metadata?.title ?: defaultTitle,
                subtitle = metadata?.subtitle ?: defaultSubtitle,
                cover = bitmap,
                isPlaying = isPlaying,
            )
        }
}
