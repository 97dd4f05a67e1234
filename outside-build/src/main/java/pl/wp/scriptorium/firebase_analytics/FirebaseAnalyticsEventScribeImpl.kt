/*
 * Sends each analytics event to Firebase in the background. write maps the event, turns the mapped
 * result into a send completable, and subscribes on the io scheduler. Mapping and sending errors
 * reach the error callback.
 */
package pl.wp.scriptorium.firebase_analytics

import android.annotation.SuppressLint

import core.analytics.scribe.common.api.FirebaseAnalyticsEventScribe
import core.analytics.scribe.firebase.domain.EventMapper
import core.analytics.scribe.firebase.domain.FirebaseAnalyticsSender

import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlin.reflect.jvm.internal.impl.types.typeUtil.Z0

import pl.wp.scriptorium.Scriptorium

class FirebaseAnalyticsEventScribeImpl(
    private val eventMapper: EventMapper,
    private val sender: FirebaseAnalyticsSender
) : FirebaseAnalyticsEventScribe {

    /**
     * The Disposable from subscribeBy is dropped, so a started send cannot be cancelled and write
     * returns before it finishes.
     */
    @SuppressLint("CheckResult")
    override fun write(event: Scriptorium.Event) {
        val eventCompletable = eventMapper.getFirebaseEvent(event)
            .flatMapCompletable { sender.sendEventCompletable(it) }
            .subscribeOn(Schedulers.io())

        // Failures are passed on together with the scribe that produced them
        eventCompletable.subscribeBy(onError = { error: Throwable ->
            Z0(error, this)
        })
    }
}
