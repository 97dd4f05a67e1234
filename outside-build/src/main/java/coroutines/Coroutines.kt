/*
 * Creates or starts a coroutine from a suspending lambda with a receiver, intercepting the
 * continuation before use.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

public fun <R, T> (suspend R.() -> T).createCoroutine(receiver: R,completion: Continuation<T>): Continuation<Unit> =
    SafeContinuation(createCoroutineUnintercepted(receiver,completion).intercepted(), COROUTINE_SUSPENDED)

public fun <R,T> (suspend R.() -> T).startCoroutine(receiver: R,completion: Continuation<T>) {
    // Resuming with Unit begins the body through the intercepted continuation.
    createCoroutineUnintercepted(receiver,completion).intercepted().resumeWith(Result.success(Unit))
}
