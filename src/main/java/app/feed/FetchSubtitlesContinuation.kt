/*
 * Wraps a single StreamResolver.fetchMediaPage call as a suspend lambda that takes a coroutine
 * scope. invoke copies the captured repository, mode, video ID, language and label into a fresh
 * instance through create, so every run starts at state 0. invokeSuspend then adds the fixed
 * arguments 20, 0, false and 96 and passes itself as the continuation.
 */
package app.feed

import af.Continuation
import cf.SuspendLambda
import kf.Function2
import uf.CoroutineScope

class FetchSubtitlesContinuation(
    val repository: StreamResolver,
    val mode: Int,
    val videoId: String,
    val language: String,
    val label: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2,completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    // resume label of the coroutine
    var state = 0

    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?>
        = FetchSubtitlesContinuation(repository, mode, videoId, language, label, completion)

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>): Any?
        = (create(scope, continuation) as FetchSubtitlesContinuation).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?):Any? = StreamResolver.fetchMediaPage(repository, mode, videoId, 20, language, label, 0, false, this, 96)

}
