/*
 * Turns a Scriptorium event into a tracking-pixel request. The params provider builds device data
 * for the event, and EventsSender's endpoint sends it on the io scheduler, off the calling thread.
 */
package pl.wp.scriptorium.dot

import android.annotation.SuppressLint

import lib.logging.core.dot.DotEventScribe
import lib.logging.core.dot.DotParamsProvider

import io.reactivex.Maybe
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlin.random.nextInt
import kotlin.reflect.jvm.internal.impl.types.typeUtil.Z0

import pl.wp.scriptorium.Scriptorium
import pl.wp.scriptorium.dot.data.send.EventsSender

class DotEventScribeImpl(
    val provider: DotParamsProvider,
    val sender: EventsSender
) : DotEventScribe {

    @SuppressLint("CheckResult")
    override fun scribe(event: Scriptorium.Event) {
        // When provide returns null, Maybe.fromCallable completes empty, so no request is sent for
        // that event.
        val completable = Maybe.fromCallable { provider.provide(event) }.flatMapCompletable {
            sender.endpoints.sendPixel(
                randomNumber = sender.random.nextInt(0..sender.randomMax),
                queries = mapOf(
                    "SN" to it.serialNumber,
                    "pvid" to sender.idGenerator.gen(sender.idLength),
                    "par" to """APP_AD_ADVERTID=${it.advertisingId}&isWiFi=${if (it.isWiFi) "1" else "0"}&appDeviceType=${it.deviceType}&appVersion=${it.appVersion}&appView=${it.appView}&appVendor=${it.vendor}&appModel=${it.model}&osVersion=${it.osVersion}"""
                )
            )
        }
        completable.subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
                it.Z0(this)
            })
    }
}
