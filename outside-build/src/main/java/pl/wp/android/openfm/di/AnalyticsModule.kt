/*
 * Registers the app's analytics bindings in a Koin module: an Analyst, the helpers the Gemius
 * scribe needs, and two event scribes (Gemius and Dot) that are assembled by hand from
 * Dagger-generated classes. Both scribes are singles, so each assembly block runs once, on the
 * first request, and pulls the factory-bound helpers from the container at that moment. The Dot
 * assembly builds one EventBuffer and shares it across every buffer-aware piece of its sender
 * chain. Context, appConfig, notificationTracker, the cookie jar and the screen-tracking
 * dependencies must already be resolvable from the same container.
 */
package pl.wp.android.openfm.di

import common.base.app.main.adapters.impl.AdvertIdProviderImpl
import common.base.app.main.adapters.impl.ErrorHandlerImpl
import common.base.app.main.analytics.impl.AnalystImpl
import common.base.app.main.analytics.impl.gemius.AppInfo
import common.base.app.main.analytics.impl.gemius.GemiusParams
import common.base.scriptorium.dot.DotEventConfig
import common.base.scriptorium.dot.DotEventScribe
import common.base.scriptorium.dot.DotEventStore
import common.base.scriptorium.dot.data.DotEventEncoder
import common.base.scriptorium.dot.data.DotEventTransport
import common.base.scriptorium.dot.data.DotEventsEndpoints
import common.base.scriptorium.dot.data.DotSerializer
import common.base.scriptorium.dot.di.modules.EventBuffer
import common.base.scriptorium.dot.di.modules.EventCounter
import common.base.scriptorium.dot.di.modules.EventKeyProvider
import common.base.scriptorium.dot.di.modules.EventPayloadBuilder
import common.base.scriptorium.dot.di.modules.EventSink
import common.base.scriptorium.dot.di.modules.EventsJson
import common.base.scriptorium.dot.di.modules.IdGenerator
import common.base.scriptorium.dot.di.modules.RandomProviders
import common.base.scriptorium.dot.send.ids.IdLengthProvider
import common.base.scriptorium.errors.handling.ErrorHandler
import common.base.scriptorium.gemius.GemiusConfig
import common.base.scriptorium.gemius.GemiusCookieStore
import common.base.scriptorium.gemius.GemiusEventMapper
import common.base.scriptorium.gemius.GemiusEventScribe
import common.base.scriptorium.gemius.GemiusSettings
import common.base.scriptorium.gemius.GemiusTimeProvider
import common.base.scriptorium.gemius.GemiusUserIdStore
import common.base.scriptorium.gemius.http.AdvertIdProvider
import common.base.scriptorium.gemius.http.GemiusHttpClient
import common.base.scriptorium.gemius.http.GemiusTimes
import common.base.scriptorium.gemius.http.GemiusUrls
import common.base.scriptorium.gemius.send.GemiusSender
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import okhttp3.CookieJar
import org.koin.core.module.Module
import org.koin.dsl.module
import pl.wp.android.openfm.framework.analytics.Analyst
import pl.wp.android.openfm.framework.analytics.OpenFmDotScreenEventMapper
import pl.wp.scriptorium.dot.DotEventScribeImpl
import pl.wp.scriptorium.dot.data.send.EventsSender
import pl.wp.scriptorium.gemius.GemiusEventScribeImpl

val analyticsModule: Module = module {
    single<Analyst> {
        AnalystImpl()
    }

    // Factory binding: every get() builds a new provider around the container's Android context.
    factory<AdvertIdProvider> {
        AdvertIdProviderImpl(context = get())
    }

    factory<ErrorHandler> { ErrorHandlerImpl() }

    factory<AppInfo> {
        AppInfo(appConfig = get(), notificationTracker = get())
    }

    factory<GemiusSettings> {
        GemiusSettings()
    }

    // Wires the Gemius scribe and its dependencies by hand.
    single<GemiusEventScribe> {
        // These four bindings are factories, but this block runs only once because the scribe is a
        // single, so each instance lives as long as the scribe.
        val gemiusSettings: GemiusSettings = get()
        val appInfo: AppInfo = get()
        val advertIdProvider: AdvertIdProvider = get()
        val errorHandler: ErrorHandler = get()
        val gemiusParams = GemiusParams(gemiusSettings, appInfo, advertIdProvider, errorHandler)

        // The version falls back to "1.0.0" when appVersion() returns null; for example, a null
        // version yields a config with version "1.0.0".
        val gemiusConfig = GemiusConfig(
            "OpenFM",
            gemiusParams.appInfo.appConfig.appVersion() ?: "1.0.0",
            "https://pro.hit.gemius.pl",
            "YOUR_GEMIUS_IDENTIFIER",
            false
        )
        val eventMapper = GemiusEventMapper(gemiusConfig, GemiusTimeProvider(), GemiusUserIdStore(), GemiusCookieStore())
        // DoubleCheck.lazy wraps each holder's provider in a Dagger Lazy, which creates its value
        // on first get() and reuses it afterwards.
        val httpClient = GemiusHttpClient(
            DoubleCheck.lazy(GemiusUrls.InstanceHolder.INSTANCE),
            DoubleCheck.lazy(GemiusTimes.InstanceHolder.INSTANCE)
        )

        // The advert ID provider and error handler are read back from gemiusParams, so the scribe
        // and the params share the same instances.
        GemiusEventScribeImpl(eventMapper, gemiusParams.advertIdProvider, GemiusSender(httpClient), gemiusParams.errorHandler)
    }

    single<DotEventStore> {
        OpenFmDotScreenEventMapper(screenTracker = get(), connection = get(), appConfig = get(), deviceInfo = get())
    }
    
    // Wires the Dot scribe and its events sender by hand.
    single<DotEventScribe> {
        DotEventConfig()
        val cookieJar: CookieJar = get()
        val dotEventStore: DotEventStore = get()
        // This single buffer is passed to the JSON, sink, payload, key and counter helpers;
        // creating it once here is what makes them share state.
        val eventBuffer = EventBuffer()
        val idGenerator = IdGenerator()
        val eventsJson = EventsJson(eventBuffer)
        val eventSink = EventSink(eventBuffer)
        // InstanceFactory turns the already-resolved cookie jar into a Dagger provider that
        // returns that same instance.
        val cookieJarFactory = InstanceFactory.create(cookieJar)
        val transport = DotEventTransport(eventSink, DotSerializer.InstanceHolder.INSTANCE, cookieJarFactory)
        val encoder = DotEventEncoder(EventPayloadBuilder(eventBuffer))
        val endpoints = DotEventsEndpoints(
            eventsJson,
            transport,
            EventKeyProvider(eventBuffer, encoder),
            EventCounter(eventBuffer)
        )
        EventsSender.Companion
        // Both random providers are built from the same IdGenerator instance.
        val sender = EventsSender(
            endpoints,
            RandomProviders.provide(idGenerator),
            IdLengthProvider(RandomProviders.provide(idGenerator))
        )

        // The scribe takes the screen event store and the sender assembled above.
        DotEventScribeImpl(dotEventStore, sender)
    }
}
