/*
 * One object serves as several unrelated callbacks, and the kind value fixed at construction
 * chooses the branch each interface method runs. The mapping method either acts on a q_2 value or
 * turns a session event into UTF-8 bytes, e builds a result from a p0_2 container, then reports a
 * Crashlytics enqueue outcome and deletes the report file, and u copies a top inset into a view's
 * padding. Apart from kind, no state is kept.
 */
package crashlytics

import android.util.Log
import android.view.View
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.sessions.FirebaseSessionsRegistrar
import ia.y
import j3.q_2
import jc.c0_2
import jc.d0_2
import t.p0_2
import u1.s_2
import u1.z1_2
import ab.u_2
import ab.f_2
import b3.j
import ma.e_2
import n7.d_2

/**
 * Shared callback implementation; [kind] selects which behaviour each callback runs.
 */
class DispatchHandler(
    val kind: Int
) : j, Continuation<Any?, Any?>, f_2, y, s_2, e_2, d_2 {

    /**
     * The owner argument is ignored; only kind is stored.
     */
    constructor(owner: Any?, kind: Int) : this(kind)

    override fun apply(value: Any?): Any? {
        return when (kind) {
            19 -> {
                val source = value as q_2
                source.u()
                na.j0_2.l(na.s_2.q(source.z0.b, k3.a_2(20)))
            }

            else -> {
                // Every kind other than 19 expects a c0_2 session event, encodes it through
                // d0_2.b.I and returns the string's UTF-8 bytes.
                val session_Start = value as c0_2
                val t = d0_2.b.I(session_Start)

                Log.d("EventGDTLogger", "Session Event Type: SESSION_START")

                val bytes = t.toByteArray(Charsets.UTF_8)

                bytes
            }
        }
    }

    override fun e(container: p0_2): Any? {
        return when (kind) {
            16 -> {
                val ctxRef = container.c(u_2.a(hc.a_2::class.java))
                var instance = hc.c_2.b
                if (instance == null) {
                    // Lazily create the shared instance once.
                    synchronized(hc.c_2::class.java) {
                        // Reading the static again under the lock means a thread that lost the
                        // race reuses the instance the winner stored instead of making a second
                        // one.
                        instance = hc.c_2.b
                        if (instance == null) {
                            instance = hc.c_2(0)
                            hc.c_2.b = instance
                        }
                    }
                }
                hc.b_2(ctxRef, instance)
            }

            // Kinds 22 to 26 and any other kind except 16 each call a different
            // FirebaseSessionsRegistrar function with the container.
            22 -> FirebaseSessionsRegistrar.f(container)
            23 -> FirebaseSessionsRegistrar.e(container)
            24 -> FirebaseSessionsRegistrar.d(container)
            25 -> FirebaseSessionsRegistrar.c(container)
            26 -> FirebaseSessionsRegistrar.a(container)
            else -> FirebaseSessionsRegistrar.b(container)
        }
    }

    override fun invoke(list: Any?) {
        list as EpisodeGroup
    }

    override fun then(task: Task<Any?>): Any? {
        // Failure logs the task exception and yields false; success yields true even when deleting
        // the report file fails, which is only logged.
        return if (!task.isSuccessful) {
            Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.exception)
            false
        } else {
            val reportData = task.result as gb.b_2

            db.c_2.a.b("Crashlytics report successfully enqueued to DataTransport: " + reportData.b)

            val reportFile = reportData.c

            if (reportFile.delete()) {
                db.c_2.a.b("Deleted report file: " + reportFile.getPath())
            } else {
                db.c_2.a.f("Crashlytics could not delete report file: " + reportFile.getPath(), null)
            }

            true
        }


    }

    override fun u(view: View, windowInsets: z1_2): z1_2 {
        // Kind 18 reads insets with argument 1, every other kind with 7; only the top padding
        // changes and the insets are returned as received.
        when (kind) {
            28 -> {
                val systemInsets: l1.c_2 = windowInsets.a.f(7)
                view.setPadding(view.paddingLeft, systemInsets.b, view.paddingRight, view.paddingBottom)
            }
            18 -> {
                val insets = windowInsets.a.f(1)
                view.setPadding(view.getPaddingLeft(), insets.b, view.getPaddingRight(), view.getPaddingBottom())
            }
            else -> {
                val systemInsets: l1.c_2 = windowInsets.a.f(7)
                view.setPadding(view.paddingLeft, systemInsets.b, view.paddingRight, view.paddingBottom)

            }
        }


        return windowInsets
    }
}
