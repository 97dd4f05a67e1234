/*
 * Registers the ad socket pieces in a Koin module, where each get() is resolved by type. The
 * source, client, request and named OkHttp client are singles, shared for the container's life.
 * The repository, helper, handler, manager, state holder and parser are factories, built anew on
 * each lookup.
 */
package pl.wp.android.openfm.di.music_service

import app.radio.player.core.data.repository.impl.AdSocketHelper
import app.radio.player.core.data.repository.impl.AdSocketHelperImpl
import app.radio.player.core.data.repository.impl.AdSocketRepository
import app.radio.player.core.data.repository.impl.AdSocketRepositoryImpl
import app.radio.player.core.data.socket.processing.AdSocketManager
import app.radio.player.core.data.socket.processing.AdSocketMessageHandler
import app.radio.player.core.data.socket.processing.AdSocketMessageParser
import app.radio.player.core.data.socket.processing.AdSocketStateHolder
import app.radio.player.core.domain.source.AdSocketSource
import app.radio.player.core.feature.ads.source.AdSocketSourceImpl
import app.radio.player.core.infrastructure.network.AdSocketClient
import app.radio.player.core.infrastructure.network.AdSocketClientImpl
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.util.concurrent.TimeUnit

val adSocketModule = module {

    single<AdSocketSource> {
        AdSocketSourceImpl()
    }

    single<AdSocketClient> {
        // The qualifier string must match the one on the OkHttpClient definition below, or Koin
        // cannot resolve the client at runtime.
        AdSocketClientImpl(get(named("AdSocketOkHttpClient")), get())
    }

    factory<AdSocketRepository> {
        AdSocketRepositoryImpl(get<Gson>())
    }

    factory<AdSocketHelper> {
        AdSocketHelperImpl(
        )
    }

    factory<AdSocketMessageHandler> {
        AdSocketMessageHandler(get())
    }

    factory<AdSocketManager> {
        // Each get() is resolved by the type of the matching constructor parameter, so a new
        // parameter type needs its own definition in this module.
        AdSocketManager(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    factory<AdSocketStateHolder> {
        AdSocketStateHolder(get())
    }

    factory<AdSocketMessageParser> {
        AdSocketMessageParser(get())
    }

    // Unqualified, so any get<Request>() in the graph receives this single request for the radio
    // socket endpoint.
    single<Request> {
        Request.Builder().also {
            it.url("wss://socket.example/ws/radio")
        }.build()
    }

    single(named("AdSocketOkHttpClient")) {
        OkHttpClient.Builder()
            // timeout
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

}
