/*
 * Declares a Koin module that builds the notification classes, each as a factory, so every
 * injection creates a new instance. Each get() is resolved by the constructor parameter's type, so
 * each type requested this way needs a definition in some loaded module.
 */
package pl.wp.android.openfm.di

import android.app.NotificationManager
import android.content.Context
import app.radio.shared.core.feature.playback.notification.NotificationPublisher
import app.radio.shared.core.feature.notification.NotificationBuilderFactory
import app.radio.shared.core.feature.notification.NotificationChannelFactory
import app.radio.shared.core.feature.notification.NotificationConfig
import app.radio.shared.core.feature.notification.NotificationController
import app.radio.shared.core.feature.notification.NotificationDispatcher
import app.radio.shared.core.feature.notification.NotificationHelper
import app.radio.shared.core.feature.notification.NotificationResources
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val notificationModule = module {

    // Looks up the system NotificationManager from the Android context on each injection; the cast
    // throws if the lookup returns null or another type.
    factory { androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    factory { NotificationBuilderFactory() }

    factory { NotificationController(get(), get(), get(), get()) }

    factory { NotificationDispatcher(get(), get(), get()) }

    factory { NotificationChannelFactory(get()) }

    factory { NotificationConfig() }

    factory { NotificationHelper(androidContext()) }

    factory { NotificationResources(androidContext()) }

    factory { NotificationPublisher(get(), get(), get()) }
}
