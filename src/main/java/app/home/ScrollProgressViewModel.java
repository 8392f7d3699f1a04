/*
 * Keeps a header scroll progress in the range 0 to 1, alongside an index state that starts at 0.
 * progress and progressLive are the same object.
 */
package app.home;

import androidx.lifecycle.ViewModel;

import util.AppUtils;

public final class ScrollProgressViewModel extends ViewModel {
    public final androidx.lifecycle.g0_2 indexLive;
    public final androidx.lifecycle.g0_2 progress;
    public final androidx.lifecycle.g0_2 progressLive;

    public ScrollProgressViewModel() {
        androidx.lifecycle.g0_2 indexState = new androidx.lifecycle.g0_2(0);
        this.indexLive = indexState;
        Float f = Float.valueOf(0.0f);
        androidx.lifecycle.g0_2 progressState = new androidx.lifecycle.g0_2(f);
        this.progressLive = progressState;
        this.progress = progressState;
    }

    public final void setProgress(float value) {
        float clamped = AppUtils.clamp(value, 0.0f, 1.0f);
        androidx.lifecycle.g0_2 progressState = this.progressLive;
        Float f = (Float) progressState.d();
        // The value is written only when none is stored yet or when it differs, so setting the
        // same clamped progress twice leaves the state untouched.
        if (f == null || f.floatValue() != clamped) {
            progressState.j(Float.valueOf(clamped));
        }
    }
}
