/*
 * Provides one RemoteStationApi that Retrofit generates from the Retrofit instance Koin resolves.
 */
package pl.wp.android.openfm.di.network

import org.koin.dsl.module
import radio.mobile.app.core.data.remote.RemoteStationApi
import retrofit2.Retrofit

val apiServicesModule = module {

    single { get<Retrofit>().create(RemoteStationApi::class.java) }
}
