/*
 * Feeds each animator tick to one target object, with kind deciding how view is cast and which
 * property the animated Float drives: scale plus a redraw, alpha on several kinds of view, or an
 * integer alpha together with a stored fraction.
 */
package player.controls

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.nortano.app.ui.search.SearchFragment

/**
 * Animator update listener shared by several targets; [kind] selects how [view] is updated.
 */
class VisibilityListener(
    val view: Any?,
    val kind: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val view = view as ScaledView
                val value = animation.animatedValue as Float
                view.scale = value
                view.invalidate(view.bounds)
            }
            1 -> {
                val view = view as ia.i
                val it = animation.animatedValue as Float
                val bindingImpl = view.d
                bindingImpl.setAlpha(it)
            }
            2 -> {
                val view = view as LinearLayout

                view.alpha = animation.animatedValue as Float
            }
            3 -> {
                val view = view as p9.c_2
                val fraction = animation.animatedValue as Float
                // Fraction 0.5 gives 127.5, truncated to alpha 127, while x keeps the raw 0.5.
                val value = 255.0f * fraction

                view.j.setAlpha(value.toInt())
                view.x = fraction
            }
            else -> {
                val view = view as SearchFragment

                // binding!! throws if an update arrives while the fragment's binding is null.
                view.binding!!.recyclerView.setAlpha(animation.animatedValue as Float)
            }
        }
    }
}
