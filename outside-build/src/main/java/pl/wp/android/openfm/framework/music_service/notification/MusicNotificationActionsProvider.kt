/*
 * Supplies the two fixed three-button action sets for the music notification. While playing, the
 * set is previous, stop, next. Otherwise it is a faded previous, play, faded next. Each action
 * pairs an icon with a string-resource title and, when the button does something, a
 * PlaybackStateCompat action flag. Both lists are built on first access and then cached, so a
 * title is read from resources once per provider instance.
 */
package pl.wp.android.openfm.framework.music_service.notification

import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.DrawableRes
import app.core.main.base.framework.music.notification.GetNotificationAction
import app.core.main.base.framework.music.notification.MediaPendingIntentProvider
import app.core.main.base.util.resources.GetString
import pl.wp.android.openfm.R

class MusicNotificationActionsProvider(
    private val getString: GetString,
    val getNotificationAction: GetNotificationAction,
    val mediaPendingIntentProvider: MediaPendingIntentProvider
) {

    companion object

    /**
     * playbackAction holds a PlaybackStateCompat ACTION_* bit flag. A null value marks a button
     * that is shown but maps to no transport command, which is what the Disabled variants use.
     */
    sealed class MusicNotificationAction(
        @DrawableRes val iconResId: Int,
        val title: String,
        val playbackAction: Long? = null
    ) {
        /** [PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS] */
        class PreviousAction(title: String) : MusicNotificationAction(
            iconResId = R.drawable.ic_skip_previous_white,
            title = title,
            playbackAction = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        )

        /** only for looks */
        class DisabledPreviousAction(title: String) : MusicNotificationAction(
            iconResId = R.drawable.ic_skip_previous_white_alpha50,
            title = title
        )

        /** [PlaybackStateCompat.ACTION_PLAY] */
        class PlayAction(title: String) : MusicNotificationAction(
            iconResId = R.drawable.ic_play_arrow_white,
            title = title,
            playbackAction = PlaybackStateCompat.ACTION_PLAY
        )

        /** [PlaybackStateCompat.ACTION_STOP] */
        class StopAction(title: String) : MusicNotificationAction(
            iconResId = R.drawable.ic_pause_white,
            title = title,
            playbackAction = PlaybackStateCompat.ACTION_STOP
        )

        /** only for looks */
        class DisabledNextAction(title: String) : MusicNotificationAction(
            iconResId = R.drawable.ic_skip_next_white_alpha50,
            title = title
        )

        /** [PlaybackStateCompat.ACTION_SKIP_TO_NEXT] */
        class NextAction(title: String) : MusicNotificationAction(
            iconResId = R.drawable.ic_skip_next_white,
            title = title,
            playbackAction = PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        )
    }

    /**
     * Starts as [previous, next] and then gets stop inserted at index 1. toList returns a new
     * read-only list, so callers can't change the cached set.
     */
    val playingActionsData: List<MusicNotificationAction> by lazy {
        mutableListOf<MusicNotificationAction>(
            MusicNotificationAction.PreviousAction(
                title = getString.getString(R.string.music_player_notification_action_previous)
            ),
            MusicNotificationAction.NextAction(
                title = getString.getString(R.string.music_player_notification_action_next)
            )
        ).apply {
            // Index 1 puts the centre button between the two skip buttons, giving the order
            // previous, stop, next.
            add(
                1,
                MusicNotificationAction.StopAction(
                    title = getString.getString(R.string.music_player_notification_action_stop)
                )
            )
        }.toList()
    }

    /**
     * Same layout as the playing set, but both skip buttons are the disabled variants with
     * 50%-alpha icons and no playback action.
     */
    val notPlayingActionsData: List<MusicNotificationAction> by lazy {
        mutableListOf<MusicNotificationAction>(
            MusicNotificationAction.DisabledPreviousAction(
                title = getString.getString(R.string.music_player_notification_action_previous)
            ),
            MusicNotificationAction.DisabledNextAction(
                title = getString.getString(R.string.music_player_notification_action_next)
            )
        ).apply {
            // Index 1 again puts play in the centre, giving the order disabled previous, play,
            // disabled next.
            add(
                1,
                MusicNotificationAction.PlayAction(
                    title = getString.getString(R.string.music_player_notification_action_play)
                )
            )
        }.toList()
    }
}
