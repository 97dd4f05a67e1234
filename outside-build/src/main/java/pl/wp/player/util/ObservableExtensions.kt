/*
 * No-op and throwing default callbacks feed retrySubscribe, which runs the callbacks as side
 * effects and resubscribes forever on errors.
 */
package pl.wp.player.util

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.OnErrorNotImplementedException

val onNextStub: (Any) -> Unit = {}

@Suppress("ConvertLambdaToReference")
val onErrorStub: (Throwable) -> Unit = { throw OnErrorNotImplementedException(it) }

val onCompleteStub: () -> Unit = {}

fun <T : Any> Observable<T>.retrySubscribe(
        onNext: (T) -> Unit = onNextStub as (T) -> Unit,
        onError: (Throwable) -> Unit = onErrorStub,
        onComplete: () -> Unit = onCompleteStub
): Disposable = this
        .doOnNext(onNext)
        .doOnComplete(onComplete)
        .doOnError(onError)
        .retry()
        .subscribe()
