/*
 * Binds RemoteConfigService to a Firebase Remote Config implementation that is set up with default
 * settings.
 */
package pl.wp.android.openfm.remoteconfig.di

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import core.radio.player.app.remoteconfig.firebase.FirebaseRemoteConfigService
import core.radio.player.app.remoteconfig.service.DefaultRemoteConfigSettings
import core.radio.player.app.remoteconfig.service.RemoteConfigService
import org.koin.dsl.module

val serviceRemoteConfigModule = module {
    // Bound to the interface type, so get<RemoteConfigService>() returns this Firebase service,
    // created once on first request.
    single<RemoteConfigService> {
        // getInstance returns the instance for the default Firebase app, so Firebase must be
        // initialized before this singleton is first resolved.
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigSettings = DefaultRemoteConfigSettings()
        FirebaseRemoteConfigService(
            defaultRemoteConfigSettings = remoteConfigSettings,
            firebaseRemoteConfig = firebaseRemoteConfig
        )
    }
}
