/*
 * Keeps a header scroll progress in the range 0 to 1, alongside an index state that starts at 0.
 * progress and progressLive are the same object.
 */
package app.home;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.Triple;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class ScrollProgressViewModel extends ViewModel {
    public final MutableLiveData indexLive;
    public final MutableLiveData progress;
    public final MutableLiveData<Float> progressLive;
    /** (category id, item id, start seconds) progress reports for the feed repository. */
    public final MutableSharedFlow<Triple<Integer, String, Integer>> itemProgressFlow =
            SharedFlowKt.MutableSharedFlow(0, 16, BufferOverflow.DROP_OLDEST);

    public ScrollProgressViewModel() {
        MutableLiveData indexState = new MutableLiveData(0);
        this.indexLive = indexState;
        Float f = Float.valueOf(0.0f);
        MutableLiveData progressState = new MutableLiveData(f);
        this.progressLive = progressState;
        this.progress = progressState;
    }

    public final void setProgress(float value) {
        float clamped = Math.max(0.0f, Math.min(value, 1.0f));
        MutableLiveData progressState = this.progressLive;
        Float f = (Float) progressState.getValue();
        // The value is written only when none is stored yet or when it differs, so setting the
        // same clamped progress twice leaves the state untouched.
        if (f == null || f.floatValue() != clamped) {
            progressState.setValue(Float.valueOf(clamped));
        }
    }
}
