/*
 * Runs one of three StreamResolver lookups for an ID as a suspend lambda over a coroutine scope.
 * invoke builds a fresh copy through create, so the copy starts with state 0, and then runs
 * invokeSuspend on it. The mode chooses the lookup, and the lambda itself is passed on as the
 * continuation.
 */
package app.feed

import af.Continuation
import cf.SuspendLambda
import kf.Function2
import uf.CoroutineScope
import xe.EmptyList

class FetchCaptionsContinuation(val repository: StreamResolver, val id: String, completion: Continuation<Any?>?, val mode:Int)
    : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    // resume label of the coroutine
    var state = 0

    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?>
            = FetchCaptionsContinuation(repository, id, completion, mode)

    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any?
            = (create(p1, p2) as FetchCaptionsContinuation).invokeSuspend(Unit)

    public override fun invokeSuspend(result: Any?): Any?= when (mode) {
                0-> StreamResolver.loadEpisodeLinks(repository, id, this)
                1-> StreamResolver.loadResolutions(repository, id, this)
                else-> run results@{
                    val resourceList = repository.fetchUrls(id, this@FetchCaptionsContinuation)
                    val info = resourceList
                    if (info == null) {
                        return@results null
                    }
                    StreamResolver.loadEpisodes(repository, info, this@FetchCaptionsContinuation)
                } ?: EmptyList
            }


}
