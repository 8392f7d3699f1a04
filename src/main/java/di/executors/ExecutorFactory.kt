/*
 * Four shared instances each pull one Executor out of a p0_2 container and hand it to e0_2.m. The
 * index given at construction picks the qualifier class (a_2, c_2, b_2 or d_2) that u_2 pairs with
 * Executor as the lookup key. Callers use the companion constants rather than building new
 * instances.
 */
package di.executors

import ab.f_2
import ab.u_2
import t.p0_2
import uf.e0_2
import wa.a_2
import wa.b_2
import wa.c_2
import wa.d_2
import java.util.concurrent.Executor

public class ExecutorFactory(index: Int) :f_2 {

    public val index: Int
    init {
        this.index = index
    }

    companion object {
        @JvmField
        val BLOCKING = ExecutorFactory(0)

        @JvmField
        public val LIGHTWEIGHT = ExecutorFactory(1)

        @JvmField
        public val BACKGROUND = ExecutorFactory(2)

        @JvmField
        public val UI = ExecutorFactory(3)
    }

    /**
     * Any index other than 0, 1 or 2 takes the d_2 branch, as UI does with 3. A container value
     * that is not an Executor fails the cast.
     */
    public override fun e(container:p0_2):Any? = when (this.index) {
        0->e0_2.m(container.f(u_2(a_2::class.java, Executor::class.java)) as Executor)
        1->e0_2.m(container.f(u_2(c_2::class.java, Executor::class.java)) as Executor)
        2->e0_2.m(container.f(u_2(b_2::class.java, Executor::class.java)) as Executor)
        else->e0_2.m(container.f(u_2(d_2::class.java, Executor::class.java)) as Executor)
    }
}
