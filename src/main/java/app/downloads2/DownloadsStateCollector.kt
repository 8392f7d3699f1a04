/*
 * A hand-written suspend state machine in which `label` records whether the single suspension
 * point has been reached. Mode 1 passes a fresh mode-0 instance as the body to `w0_2.i`, together
 * with the fragment's `p()` owner and RESUMED. Mode 0 collects `DownloadStore.events` into a
 * `DispatchingCollector` of kind 5 bound to the fragment. `create` copies the mode, so every
 * re-entry through `invoke` gets a new instance of the same mode.
 */
package app.downloads2

import androidx.lifecycle.w0_2

import collectors.DispatchingCollector

import com.nortano.app.data.local.DownloadStore
import com.nortano.app.ui.downloads.DownloadsFragment

import uf.c0_2

/**
 * Coroutine body for [DownloadsFragment]: mode 0 feeds the shared download updates into the fragment,
 * any other mode runs mode 0 while the fragment's view is resumed.
 */
class DownloadsStateCollector(
    val fragment: DownloadsFragment,
    completion: af.d_2?,
    val mode: Int
) : cf.i(2, completion), kf.p_2 {
    /**
     * 0 means not started and 1 means suspended at the only suspension point. Any other value
     * makes resumption throw.
     */
    var label = 0

    override fun create(value: Any?, completion: af.d_2): af.d_2 {
        return when (mode) {
            0 -> DownloadsStateCollector(fragment, completion, 0)
            else -> DownloadsStateCollector(fragment, completion, 1)
        }
    }

    override fun invoke(receiver: Any?, completionArg: Any?): Any? {
        val scope = receiver as c0_2
        val continuation = completionArg as af.d_2
        return when (mode) {
            0 -> {
                (create(scope, continuation) as DownloadsStateCollector).invokeSuspend(we.n_2.a)
                // Mode 0 reports COROUTINE_SUSPENDED whatever `invokeSuspend` returned.
                bf.a_2.COROUTINE_SUSPENDED
            }
            else -> (create(scope, continuation) as DownloadsStateCollector).invokeSuspend(we.n_2.a)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (mode) {
            0 -> {
                val suspended = bf.a_2.COROUTINE_SUSPENDED
                val state = this.label
                // Resuming mode 0 after `collect` throws `ab.n_2(0)` instead of completing
                // normally.
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    a.a_2.N(result)
                    throw ab.n_2(0)
                }
                a.a_2.N(result)
                val events = DownloadStore.events
                val collector = DispatchingCollector(fragment, 5)
                // `label` must be set before `collect` so that a resume lands in the state-1
                // branch.
                this.label = 1
                events.a.collect(collector, this)
                return suspended
            }
            else -> {
                val suspended = bf.a_2.COROUTINE_SUSPENDED
                val state = this.label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    a.a_2.N(result)
                } else {
                    a.a_2.N(result)
                    val owner = fragment.p()
                    // The body gets a null completion, because `w0_2.i` supplies the continuation
                    // it runs under.
                    val body = DownloadsStateCollector(fragment, null, 0)
                    this.label = 1
                    // When `i` completes without suspending, control falls through to return the
                    // unit value directly.
                    if (w0_2.i(owner, androidx.lifecycle.o_2.RESUMED, body, this) == suspended) {
                        return suspended
                    }
                }
                return we.n_2.a
            }
        }
    }
}
