/*
 * Registers Koin singletons for reaching the music service: a connection callback, a
 * MediaBrowserCompat that binds to MusicServiceImpl and reports through that callback, and the
 * mini-player data source.
 */
package pl.wp.android.openfm.di.music_service

import android.content.ComponentName
import android.support.v4.media.MediaBrowserCompat
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import pl.wp.android.openfm.framework.music_service.MusicServiceImpl
import radio.mobile.app.core.domain.player.mini.MiniPlayerDataSource
import radio.mobile.app.core.framework.player.session.MediaBrowserConnectionCallback
import radio.mobile.app.core.framework.player.session.MiniPlayerDataSourceImpl

val mediaSessionConnectionModule = module {

    single { MediaBrowserConnectionCallback(get(), get()) }

    single {
        // Because this is a single, every consumer shares one browser; the null argument sends no
        // root hints to the service.
        MediaBrowserCompat(
            androidContext(),
            ComponentName(androidContext(), MusicServiceImpl::class.java),
            get<MediaBrowserConnectionCallback>(),
            null
        )
    }

    single<MiniPlayerDataSource> { MiniPlayerDataSourceImpl(get(), get(), get()) }
}
