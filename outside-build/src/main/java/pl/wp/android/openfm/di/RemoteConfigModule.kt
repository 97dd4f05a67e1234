/*
 * Binds two remote-config interfaces to implementations that share the container's
 * RemoteConfigClient. Both are factories, so each request builds a new object registered under the
 * interface type rather than the concrete class.
 */
package pl.wp.android.openfm.di

import app.radio.shared.core.domain.remote.config.PlayerNetworkMonitor
import app.radio.shared.core.domain.remote.config.RemoteConfigCache
import app.radio.shared.core.feature.config.remote.RemoteConfigDataSource
import app.radio.shared.core.feature.config.remote.RemoteConfigRepository
import app.radio.shared.core.api.RemoteConfigClient
import org.koin.dsl.module

val remoteConfigDataModule = module {

    factory<PlayerNetworkMonitor> { RemoteConfigDataSource(get<RemoteConfigClient>()) }

    factory<RemoteConfigCache> { RemoteConfigRepository(get<RemoteConfigClient>()) }
}
