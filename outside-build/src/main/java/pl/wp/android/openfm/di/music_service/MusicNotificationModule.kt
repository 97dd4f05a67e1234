/*
 * Registers with Koin the objects that build and update the music playback notification. Each
 * get() is resolved by the constructor parameter's type when a definition is first requested, so
 * the order of declarations here does not matter. Definitions declared with single share one
 * instance per Koin container, while factory ones are rebuilt on every request. Requests for
 * MusicServiceUpdater build MusicServiceUpdaterImpl on the notification-with-cover provider, which
 * in turn gets a new builder assembled from shared channel, context, session and actions
 * providers.
 */
package pl.wp.android.openfm.di.music_service

import androidx.media.app.NotificationCompat
import app.core.shared.common.domain.context.MusicNotificationContextProvider
import app.core.shared.common.domain.service.MusicServiceUpdater
import app.core.shared.common.domain.service.notification.MusicNotificationBuilder
import app.core.shared.common.domain.service.notification.MusicNotificationBuilderFactory
import app.core.shared.common.domain.service.notification.MusicNotificationChannelProvider
import app.core.shared.common.domain.service.notification.MusicNotificationCoverProvider
import app.core.shared.common.domain.service.notification.MusicNotificationIconProvider
import app.core.shared.common.domain.service.notification.MusicNotificationResourceProvider
import app.core.shared.common.domain.service.notification.MusicNotificationSessionProvider
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import pl.wp.android.openfm.framework.music_service.MusicServiceUpdaterImpl
import pl.wp.android.openfm.framework.music_service.notification.CoverWithPlaceholderProvider
import pl.wp.android.openfm.framework.music_service.notification.MusicNotificationActionsProvider
import pl.wp.android.openfm.framework.music_service.notification.MusicNotificationWithCoverProvider

/**
 * Koin module for notification creation dependencies
 */
val musicNotificationModule = module {

    single { MusicNotificationChannelProvider(context = androidContext()) }
    single { MusicNotificationContextProvider(context = androidContext()) }
    single { MusicNotificationIconProvider(context = androidContext()) }
    // One shared MediaStyle instance, which the singleton session provider receives.
    single { NotificationCompat.MediaStyle() }
    single { MusicNotificationResourceProvider(context = androidContext()) }

    // The singleton actions provider asks for this only once, so it keeps the first instance
    // created.
    factory { MusicNotificationBuilderFactory() }

    single {
        MusicNotificationActionsProvider(
            notificationPreferences = get(),
            builderFactory = get(),
            resourceProvider = get()
        )
    }
    single {
        MusicNotificationSessionProvider(
            resourceProvider = get(),
            mediaSession = get(),
            mediaStyle = get()
        )
    }

    // A factory, so each notification-with-cover provider gets its own builder, while the
    // providers passed into it stay shared singletons.
    factory {
        MusicNotificationBuilder(
            channelProvider = get(),
            contextProvider = get(),
            sessionProvider = get(),
            actionsProvider = get(),
            notificationSettings = get()
        )
    }

    factory {
        MusicNotificationWithCoverProvider(
            builder = get(),
            coverProvider = get(),
            notificationPreferences = get(),
            notificationPublisher = get()
        )
    }

    single { CoverWithPlaceholderProvider(context = androidContext(), downloader = get(), contextHelper = get(), loader = get()) }
    single { MusicNotificationCoverProvider(coverProvider = get()) }

    // Bound to the MusicServiceUpdater interface, so consumers request that type; each request
    // creates a new updater with a new notification provider and builder.
    factory<MusicServiceUpdater> { MusicServiceUpdaterImpl(notificationProvider = get()) }
}
