// Stands in for RxHttp's coroutine calls (not served): Await, toAwait and tryAwait over the HttpHelper stand-in.
package rxhttp

import kotlinx.coroutines.suspendCancellableCoroutine
import network.HttpHelper
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** A request or download that runs when awaited. */
fun interface Await<T> {
    suspend fun await(): T
}

/** Awaits the result; a failure goes to [onCatch] and gives null. */
suspend fun <T> Await<T>.tryAwait(onCatch: (Throwable) -> Unit): T? =
    try {
        await()
    } catch (t: Throwable) {
        onCatch(t)
        null
    }

/** Sends the request when awaited and parses the reply body into [T]. */
inline fun <reified T : Any> HttpHelper.JsonParam.toAwait(): Await<T> {
    val param = this
    return Await {
        suspendCancellableCoroutine { cont ->
            val disposable = param.h(T::class.java).subscribe({ cont.resume(it) }, { cont.resumeWithException(it) })
            cont.invokeOnCancellation { disposable.dispose() }
        }
    }
}
