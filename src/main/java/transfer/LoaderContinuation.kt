/*
 * Continuation that stores the resumed value and calls h_2.c again with itself, so that call can
 * continue from the values saved in these fields.
 */
package transfer

import transfer.h_2
import app.tags.k_2
import kotlin.jvm.internal.y

class LoaderContinuation(
    val loaderHost: h_2,
    completion: cf.c_2?
) : cf.c_2(completion) {

    var lockA: y? = null
    var lockB: y? = null
    var result: Any? = null
    var owner: h_2? = null
    var source: k_2? = null
    var resumeState: Int = 0
    var savedArg1: Any? = null
    var savedArg2: Any? = null
    var mutexA: y? = null
    var mutexB: y? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit and keeps the lower bits of the saved state.
        resumeState = resumeState or Int.MIN_VALUE
        return h_2.c(loaderHost, null, null, null, null, this)
    }
}
