/*
 * Renders a home-screen music widget and keeps every placed instance in step with player state.
 * Each system callback (update, enable, options change, broadcast) leads to updateWidgets, which
 * takes a WidgetData that is either stored in the controller or built from broadcast extras. It
 * first picks the click targets: media-button intents when data is present, otherwise the context
 * provider's single intent for every control. It then picks a layout for each widget from its size
 * options and fills in text, play/pause state and cover art. Finally it saves non-empty data back
 * to the controller so later callbacks can redraw from it.
 */
package pl.wp.android.openfm.ui.music_widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RemoteViews
import androidx.media.session.MediaButtonReceiver
import app.core.common.module.widget.logic.MusicWidgetController
import app.core.common.module.widget.logic.WidgetInputData
import app.core.common.module.player.model.WidgetData
import app.core.common.module.service.notification.MusicNotificationContextProvider
import app.core.common.module.image.cover.CoverImageDownloader
import org.koin.core.KoinComponent
import org.koin.core.inject
import pl.wp.android.openfm.R

class MusicWidget : AppWidgetProvider(), KoinComponent {

    private val imageLoader: CoverImageDownloader by inject()
    private val widgetRepository: MusicWidgetController by inject()
    private val intentFactory: MusicNotificationContextProvider by inject()

    /**
     * Click targets for the four transport buttons. Every updateWidgets call rewrites them before
     * its loop and then reads them while building each widget's views, so they only ever hold what
     * the latest call chose.
     */
    private var playIntent: PendingIntent? = null
    private var pauseIntent: PendingIntent? = null
    private var previousIntent: PendingIntent? = null
    private var nextIntent: PendingIntent? = null

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        // Redraws from the controller's stored data rather than from anything the system passes
        // in.
        updateWidgets(context, widgetRepository.widgetData)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class sends standard widget broadcasts to onUpdate and the other callbacks.
        // Such a broadcast therefore redraws once from stored data and then again below with data
        // built from its extras.
        super.onReceive(context, intent)

        // Missing extras fall back to null strings, not playing, and station position 1.
        val data = WidgetInputData(
            intent.getStringExtra("station_id_extra"),
            intent.getStringExtra("track_id_extra"),
            intent.getStringExtra("image_uri_extra"),
            intent.getBooleanExtra("is_playing_extra", false),
            intent.getIntExtra("station_position_extra", 1)
        )

        val widgetData = widgetRepository.getWidgetData(data)

        updateWidgets(context, widgetData)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        updateWidgets(context, widgetRepository.widgetData)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWidgets(context, widgetRepository.widgetData)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    private fun updateWidgets(context: Context, widgetData: WidgetData) {
        if (!widgetData.isEmpty) {
            // With real data each button sends a media-button broadcast for its playback action;
            // the pause button is bound to the STOP action.
            previousIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                context,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            )
            playIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                context,
                PlaybackStateCompat.ACTION_PLAY
            )
            pauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                context,
                PlaybackStateCompat.ACTION_STOP
            )
            nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                context,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            )
        } else {
            // With no data there is nothing to control, so every transport button gets the same
            // intent from the context provider.
            val pendingIntent = intentFactory.pendingIntent
            previousIntent = pendingIntent
            playIntent = pendingIntent
            pauseIntent = pendingIntent
            nextIntent = pendingIntent
        }

        val manager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, MusicWidget::class.java)

        // Every placed instance of this provider is redrawn, not only the ids that onUpdate
        // received.
        for (appWidgetId in manager.getAppWidgetIds(thisWidget)) {
            val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)

            // If no size options are set, both values read as 0, which picks the large layout with
            // the skip buttons hidden.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            // Wide but low widgets use the small layout; skip buttons are hidden when too narrow.
            val views = (if ((minWidth >= 140) and (minHeight < 108)) {
                RemoteViews(context.packageName, R.layout.music_widget_small)
                    .apply {
                        // Example: 160 wide and 100 high gives the small layout, and because 160
                        // is under 200 the previous/next buttons are hidden; at 220 wide they are
                        // shown.
                        if (minWidth < 200) {
                            setViewVisibility(R.id.app_widget_previous, View.GONE)
                            setViewVisibility(R.id.app_widget_next, View.GONE)
                        } else {
                            setViewVisibility(R.id.app_widget_previous, View.VISIBLE)
                            setViewVisibility(R.id.app_widget_next, View.VISIBLE)
                        }
                    }
            } else {
                RemoteViews(context.packageName, R.layout.music_widget_large)
                    .apply {
                        // Example: 120 wide always lands here and loses the skip buttons; 150 wide
                        // and 120 high also lands here because the height is not under 108, and
                        // the skip buttons are shown.
                        if (minWidth < 140) {
                            setViewVisibility(R.id.app_widget_previous, View.GONE)
                            setViewVisibility(R.id.app_widget_next, View.GONE)
                        } else {
                            setViewVisibility(R.id.app_widget_previous, View.VISIBLE)
                            setViewVisibility(R.id.app_widget_next, View.VISIBLE)
                        }
                    }
            }).apply {
                // Exactly one of play and pause is visible, chosen by the playing flag.
                if (widgetData.isPlaying) {
                    setViewVisibility(R.id.app_widget_play, View.GONE)
                    setViewVisibility(R.id.app_widget_pause, View.VISIBLE)
                } else {
                    setViewVisibility(R.id.app_widget_play, View.VISIBLE)
                    setViewVisibility(R.id.app_widget_pause, View.GONE)
                }

                setOnClickPendingIntent(R.id.app_widget_previous, previousIntent)
                setOnClickPendingIntent(R.id.app_widget_play, playIntent)
                setOnClickPendingIntent(R.id.app_widget_pause, pauseIntent)
                setOnClickPendingIntent(R.id.app_widget_next, nextIntent)

                // Tapping the text area or the cover always uses the provider's intent, whether or
                // not data is empty.
                val pendingIntent = intentFactory.pendingIntent
                setOnClickPendingIntent(R.id.app_widget_info_container, pendingIntent)
                setOnClickPendingIntent(R.id.app_widget_image, pendingIntent)

                // Only non-empty data reaches saveWidgetData. This runs once per widget id inside
                // the loop.
                widgetData
                    .takeIf { !it.isEmpty }
                    ?.also {
                        widgetRepository.saveWidgetData(it)
                    }

                setTextViewText(R.id.app_widget_line_one, widgetData.lineOne)
                setTextViewText(R.id.app_widget_line_two, widgetData.lineTwo)

                // The loader gets the views and this widget id so the cover goes to this instance;
                // an empty URI uses the bundled drawable instead.
                if (widgetData.imageUri.isNotEmpty()) {
                    imageLoader.load(
                        context = context,
                        imageUri = widgetData.imageUri,
                        viewId = R.id.app_widget_image,
                        views = this,
                        appWidgetId = appWidgetId
                    )
                } else {
                    setImageViewResource(R.id.app_widget_image, R.drawable.ic_openfm)
                }

                // Pushes this instance's finished views; the other instances are handled on later
                // passes of the loop.
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, this)
            }
        }
    }
}
