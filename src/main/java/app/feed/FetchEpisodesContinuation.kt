/*
 * Runs one episode-info request as a suspend lambda with a single argument. invoke copies the
 * query, the optional episode range and the mode into a new instance through create. It then calls
 * invokeSuspend, which passes the lambda as the continuation.
 */
package app.feed

import af.Continuation
import app.auth.ApiClient
import cf.SuspendLambda
import kf.Function1

class FetchEpisodesContinuation(val query: String,val startEpisode:Int?, val endEpisode:Int?, completion: Continuation<Any?>?, val mode:Int)
    : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {

    // resume label of the coroutine
    var state = 0

    override fun create(completion: Continuation<Any?>): Continuation<Any?>
        = FetchEpisodesContinuation(query, startEpisode, endEpisode, completion, mode)

    override fun invoke(completion: Continuation<Any?>): Any?
        = (create(completion) as FetchEpisodesContinuation).invokeSuspend(Unit)

    /**
     * Mode 0 calls playInfo and any other mode calls playInfoV2. Both receive an empty first
     * argument and the same query and range.
     */
    override fun invokeSuspend(result: Any?):Any? = if (mode == 0) ApiClient.getApiService().playInfo("", query, startEpisode, endEpisode, this) else ApiClient.getApiService().playInfoV2("", query, startEpisode, endEpisode, this)


}
