/*
 * Builds a Koin module whose singletons chain into one Retrofit instance: the cache directory
 * feeds the OkHttp Cache, the Cache feeds the OkHttpClient, and that client plus a Gson from the
 * container feed Retrofit.
 */
package pl.wp.android.openfm.di.network

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.Gson
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

private val retrofitModule = module {

    single {
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    single { StethoInterceptor() }

    single { File(androidContext().cacheDir, "OkHttpCache") }

    // The size is in bytes as a Long: 10 * 1024 * 1024 = 10,485,760, or 10 MiB. get() supplies the
    // File declared above.
    single { Cache(get(), 10L * 1024L * 1024L) }

    single {
        OkHttpClient.Builder()
            .apply {
                // Both interceptors are resolved here, but neither is attached to the client
                get<HttpLoggingInterceptor>()
                get<StethoInterceptor>()
            }
            .cache(get())
            .build()
    }

    single {
        val builder = Retrofit.Builder()
        builder.client(get())
        // Retrofit requires the base URL to end with '/', or building throws.
        builder.baseUrl("https://radio.example/api/v1/")
        val gson: Gson = get()
        builder.addConverterFactory(GsonConverterFactory.create(gson))
        // Lets service interfaces return RxJava 2 types instead of Call.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        builder.build()
    }
}

fun getRetrofitModule(): Module {
    return retrofitModule
}
