/*
 * Registers utility and notification helpers with Koin: app settings are shared, while each other
 * entry is built anew per request, with get() resolving constructor arguments from the graph.
 */
package pl.wp.android.openfm.di

import core.app.shared.common.notification.controller.NotificationController
import core.app.shared.common.ui.helper.ContextHelper
import core.app.shared.common.utils.image.CoverImageLoader
import core.app.shared.common.utils.image.ImageLoader
import core.app.shared.common.utils.preferences.MusicNotificationPreferences
import core.app.shared.common.utils.settings.MusicNotificationSettings
import core.app.shared.common.utils.settings.NotificationTracker
import core.app.shared.common.utils.settings.app.AppSettings
import core.app.shared.common.utils.settings.app.DefaultAppSettings
import org.koin.core.module.Module
import org.koin.dsl.module
import pl.wp.android.openfm.ui.utils.EqualizerAnimation

val utilsModule: Module = module {
    // Bound to the AppSettings interface, so callers must request that type, not
    // DefaultAppSettings.
    single<AppSettings> { DefaultAppSettings() }
    factory { NotificationTracker() }
    factory { MusicNotificationSettings() }
    factory { ImageLoader(get()) }
    factory { CoverImageLoader() }
    factory { MusicNotificationPreferences(get()) }
    // Each get() resolves by parameter type; a missing definition fails at resolution.
    factory { NotificationController(get(), get()) }
    factory { EqualizerAnimation(get()) }
    factory { ContextHelper(get()) }
}
