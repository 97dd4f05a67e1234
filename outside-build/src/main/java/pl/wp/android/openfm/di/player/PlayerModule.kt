/*
 * Wires the radio player's dependencies into a Koin module. A disk cache feeds into PlayerConfig.
 * PlayerConfig supplies the builder that AudioPlayer configures and builds. The built player is
 * wrapped in an AudioPlayerSession, and the controller bindings alias that session. Koin resolves
 * definitions lazily, so the order of declarations does not matter.
 */
package pl.wp.android.openfm.di.player

import lib.shared.app.radio.feature.notification.common.NotificationHelper
import lib.shared.app.radio.feature.notification.common.NotificationSource
import lib.shared.app.radio.feature.player.AndroidContextHolder
import lib.shared.app.radio.feature.player.AudioPlayer
import lib.shared.app.radio.feature.player.AudioPlayerSession
import lib.shared.app.radio.feature.player.PlayerConfig
import lib.shared.app.radio.feature.player.PlayerEventSink
import lib.shared.app.radio.feature.player.PlayerSessionStore
import lib.shared.app.radio.feature.player.PlayerStateHolder
import lib.shared.app.radio.feature.player.control.AudioPlayerController
import lib.shared.app.radio.feature.player.control.AudioPlayerControllerImpl
import lib.shared.app.radio.integration.tracking.NotificationTracker
import lib.shared.player.PlayerBuilder
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import pl.wp.player.PlayerType

val playerModule = module {
    // Media is cached under cacheDir/media, and the least recently used entries are evicted once
    // the cache exceeds 10 * 1024 * 1024 = 10,485,760 bytes.
    single<Cache> {
        val context = AndroidContextHolder(androidContext()).context
        SimpleCache(
            File(context.cacheDir, "media"),
            LeastRecentlyUsedCacheEvictor(10 * 1024 * 1024L),
            ExoDatabaseProvider(context)
        )
    }

    // The builder held here is shared, and the AudioPlayer definition mutates it.
    single<PlayerConfig> {
        PlayerConfig(
            builder = PlayerBuilder(),
            notificationTracker = get<NotificationTracker>(),
            cache = get<Cache>()
        )
    }

    // Both controller bindings resolve to the single AudioPlayer instance, so the cast below
    // succeeds only if that instance is an AudioPlayerControllerImpl.
    single<AudioPlayerController> { get<AudioPlayer>() }
    single<AudioPlayerControllerImpl> { get<AudioPlayer>() as AudioPlayerControllerImpl }

    single<AudioPlayer> {
        val playerConfig = get<PlayerConfig>()
        val builder = playerConfig.builder
        // These settings are written into the shared PlayerConfig builder. Because AudioPlayer is
        // a single, this runs only once per Koin container.
        with(builder) {
            playerType = PlayerType.AUDIO_WITH_PREROLL
            adsEnabled = false
            adsParams = playerConfig.adsParams
            castAdsParams = playerConfig.castAdsParams
            castEnabled = false
            addParam("rektype", 1)
            addParam("bcv", 2)
            addParam("build", 2002016391)
            serviceName = "app_openfm_android"
            cache = playerConfig.cache
        }
        // The built player becomes the receiver, and a fresh PlayerEventSink is created for the
        // session.
        builder.build().run {
            AudioPlayerSession(
                player = this,
                playerStateHolder = get<PlayerStateHolder>(),
                playerEventSink = PlayerEventSink(),
                playerSessionStore = get<PlayerSessionStore>()
            )
        }
    }

    single<NotificationHelper> {
        NotificationHelper(
            notificationSource = get<NotificationSource>()
        )
    }

    // As factories, these give a new instance on every get, but the AudioPlayer single requests
    // them only once.
    factory<PlayerStateHolder> {
        PlayerStateHolder()
    }

    factory<PlayerSessionStore> {
        PlayerSessionStore()
    }
}
