/*
 * Adapts a call into a suspending result. d maps the call to a d_2, and e chooses whether z0_2.c
 * or z0_2.b runs it against the caller's continuation.
 */
package kg

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import okhttp3.Call

class q_2(
    retrofit: p0_2,
    callFactory: Call.Factory,
    callAdapterFactory: l_2,
    @JvmField val d: f_2,
    @JvmField val e: Boolean
) : s_2(retrofit, callFactory, callAdapterFactory) {
    override fun b(
        call: z_2,
        args: Array<Any?>
    ): Any? {
        val streamLink =
            d.E(call) as d_2
        // The continuation of a suspending call is always its last argument.
        val continuation = args[args.size - 1] as Continuation<Any?>
        try {
            return if (e) z0_2.c(
                streamLink,
                continuation
            ) else z0_2.b(
                streamLink,
                continuation
            )
        } catch (e: VirtualMachineError) {
            // Fatal VM, thread death and linkage errors propagate directly instead of reaching the
            // continuation.
            throw e
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: LinkageError) {
            throw e
        } catch (ex: Throwable) {
            // Any other failure is handed to the continuation, and the method reports suspension,
            // so the caller sees the error when it resumes.
            z0_2.q(ex, continuation)
            return COROUTINE_SUSPENDED
        }
    }
}
