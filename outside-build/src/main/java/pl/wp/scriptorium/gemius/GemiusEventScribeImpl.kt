/*
 * Configures the Gemius SDK once, when the scribe is built, and then sends each event through it
 * in the background. The constructor hands the config's host, script identifier, app name, version
 * and logging flag to three configurators. write maps and sends on the io scheduler, and wraps any
 * failure in GemiusScribeError for the error handler.
 */
package pl.wp.scriptorium.gemius

import android.annotation.SuppressLint

import core.analytics.scribe.common.api.ScribeErrorHandler
import core.analytics.scribe.gemius.GemiusEventScribe
import core.analytics.scribe.gemius.GemiusScribeDependencies
import core.analytics.scribe.gemius.mapping.GemiusEventMapper
import core.analytics.scribe.gemius.sending.GemiusEventSender

import io.reactivex.Maybe
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import pl.wp.scriptorium.Scriptorium

class GemiusEventScribeImpl(
    dependencies: GemiusScribeDependencies,
    private val eventMapper: GemiusEventMapper,
    private val sender: GemiusEventSender,
    private val errorHandler: ScribeErrorHandler
) : GemiusEventScribe {

    init {
        // Sets up the Gemius SDK from the scribe configuration
        dependencies.audienceConfigurator.configure(dependencies.config.hitCollectorHost, dependencies.config.scriptIdentifier)

        dependencies.appInfoConfigurator.configure(dependencies.config.appName, dependencies.config.appVersion)

        dependencies.loggingConfigurator.setLoggingEnabled(dependencies.config.isLoggingEnabled)
    }

    @SuppressLint("CheckResult")
    override fun write(event: Scriptorium.Event) {
        // Maybe.fromCallable defers mapping until subscription, so it runs on the io thread and a
        // thrown mapping exception reaches onError rather than the caller. A null result completes
        // empty, and nothing is sent.
        val eventCompletable = Maybe.fromCallable { eventMapper.mapToGemiusEvents(event) }
            .flatMapCompletable { sender.sendEventCompletable(it) }
            .subscribeOn(Schedulers.io())

        // Only errors are handled, with the original as cause and no message; successful
        // completion is ignored.
        eventCompletable.subscribeBy(onError = { error ->
            errorHandler.handleScribeError(GemiusScribeError(cause = error))
        })
    }
}
