/*
 * Registers Koin singletons for the music widget, each created once per container: an updater on
 * the Android context, a storage, and a controller that uses that same storage.
 */
package pl.wp.android.openfm.di

import app.core.base.common.widget.music.MusicWidgetController
import app.core.base.common.widget.music.MusicWidgetUpdater
import app.core.base.common.storage.widget.local.MusicWidgetStorage
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val musicWidgetModule =
    module {
        single { MusicWidgetUpdater(context = androidContext()) }
        single { MusicWidgetStorage(context = get()) }
        single { MusicWidgetController(preferencesCache = get(), storage = get()) }
    }
