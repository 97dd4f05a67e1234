/*
 * Builds a Retrofit client for the pixel endpoint once, on first use. It also holds the random
 * source, id generator and limits that DotEventScribeImpl reads when filling a request.
 */
package pl.wp.scriptorium.dot.data.send

import io.reactivex.Completable

import javax.inject.Provider

import lib.logging.core.dot.network.NetworkComponent
import lib.logging.core.dot.random.ids.IdGenerator

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.QueryMap

import kotlin.random.Random

class EventsSender(
    val componentProvider: Provider<NetworkComponent>,
    val random: Random,
    val idGenerator: IdGenerator
) {

    val randomMax = 99999999
    val idLength = 15

    /**
     * The NetworkComponent is fetched only when the first pixel is sent, and every later call
     * reuses the same endpoints object.
     */
    val endpoints by lazy {
        val component = componentProvider.get()
        component.retrofitBuilder.get().apply {
            baseUrl("https://stats.example/")
            val httpClientFactory = component.httpClientFactory
            // At level NONE this interceptor logs nothing.
            val interceptor = HttpLoggingInterceptor().apply {
                level =
                    HttpLoggingInterceptor.Level.NONE
            }
            client(
                httpClientFactory.clientBuilder.get()
                    .cookieJar(httpClientFactory.cookieJar)
                    .addInterceptor(interceptor)
                    .build()
            )
            addConverterFactory(component.converterFactory)
            addCallAdapterFactory(component.callAdapterFactory)
        }
            .build()
            .create(EventsEndpoints::class.java)
    }

    interface EventsEndpoints {

        /**
         * With randomNumber 42 the path becomes r42/dot.gif?Pos=top, and the map entries are
         * appended after Pos. encoded=false makes Retrofit escape the & and = characters inside
         * par.
         */
        @GET("r{number}/dot.gif?Pos=top")
        fun sendPixel(
            @Path("number") randomNumber: Int,
            @QueryMap(encoded = false) queries: Map<String, String>
        ): Completable

    }
}
