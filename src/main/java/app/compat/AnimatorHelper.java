/*
 * Reads an animator's total duration and seeks it to a saved position; seeking casts to
 * AnimatorSet, so any other Animator throws ClassCastException.
 */
package app.compat;

import android.animation.Animator;
import android.animation.AnimatorSet;

public abstract class AnimatorHelper {

    public static long getTotalDuration(Animator target) {
        return target.getTotalDuration();
    }

    public static void setPlayTime(Animator target, long savedPosition) {
        PlatformHelper.setCurrentPlayTime((AnimatorSet) target, savedPosition);
    }
}
