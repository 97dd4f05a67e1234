/*
 * Registers Koin singletons for the remote config repository and client, and groups them with the
 * service module into one list for loading.
 */
package pl.wp.android.openfm.remoteconfig.di

import core.radio.player.app.remoteconfig.RemoteConfigClient
import core.radio.player.app.remoteconfig.repository.RemoteConfigRepository
import core.radio.player.app.remoteconfig.repository.cache.RemoteConfigCache
import core.radio.player.app.remoteconfig.repository.sync.RemoteConfigSync
import org.koin.dsl.module

val baseRemoteConfigModule = module {
    single {
        // The cache and sync helpers are built inline, each resolving its one argument from the
        // graph.
        RemoteConfigRepository(cache = RemoteConfigCache(get()), synchronizer = RemoteConfigSync(get()))
    }
    single {
        RemoteConfigClient(preferences = get(), remoteConfig = get())
    }
}

/**
 * Koin resolves get() only when an instance is created, so the order of this list does not affect
 * resolution.
 */
val remoteConfigModules = listOf(baseRemoteConfigModule, serviceRemoteConfigModule)
