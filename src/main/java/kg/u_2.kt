/*
 * Every branch cancels the same d_2, whatever a holds, and the cause argument is never read.
 */
package kg

import retrofit2.Call

// Cancels the call when invoked with a cancellation cause.
class u_2(@JvmField val b: Call<*>, @JvmField val a: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (a) {
            0 -> {
                b.cancel()
            }
            1 -> {
                b.cancel()
            }
            else -> {
                b.cancel()
            }
        }
    }
}
