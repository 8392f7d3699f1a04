/*
 * Holds the feed state for the selected tab and loads its rows. loadTab first publishes rows from
 * FeedSnapshotCache's memory cache, after applyPromoDefaults, so cached content shows at once. It
 * then launches a RowLoader with those rows and the tab id through CoroutineKt.launch and keeps
 * the job in loadJob. state and mutableState are the same object.
 */
package app.home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelKt;


import com.nortano.app.data.local.FeedSnapshotCache;

import app.feed.FeedRepository;
import app.feed.RowLoader;

import java.util.ArrayList;
import java.util.List;

import java.util.Collections;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class TabContentViewModel extends ViewModel {
    public final FeedRepository repository = new FeedRepository();
    public final MutableLiveData<FeedUiState> mutableState;
    public final MutableLiveData<FeedUiState> state;
    public Job loadJob;
    public Job pendingJob;
    public Integer selectedTab;

    public TabContentViewModel() {
        MutableLiveData<FeedUiState> initialState = new MutableLiveData<>(new FeedUiState(Collections.emptyList(), false, false, false));
        mutableState = initialState;
        this.state = initialState;
    }

    public final void loadTab(int tabId, boolean force) {
        // Without force, a tab that already shows sections is not reloaded.
        if (!force) {
            Integer currentTab = selectedTab;
            if (currentTab != null && currentTab.intValue() == tabId) {
                FeedUiState current = mutableState.getValue();
                if (current != null) {
                    List sections = current.getSections();
                    if (sections != null && !sections.isEmpty()) {
                        return;
                    }
                }
            }
        }

        // Cancelling the previous job first stops a load for an earlier request from running on
        // after loadJob is replaced.
        Job job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }

        this.repository.getClass();
        List cached = (List) FeedSnapshotCache.INSTANCE.getMemoryCache().get(tabId);
        // A tab with nothing cached starts from an empty list rather than from null.
        if (cached == null) {
            cached = Collections.emptyList();
        }
        ArrayList rows = FeedRepository.applyPromoDefaults(cached);

        // The last argument is true only when at least one row came from the cache.
        this.mutableState.setValue(
            new FeedUiState(rows, true, !rows.isEmpty(), false)
        );

        RowLoader loader = new RowLoader(rows, this, tabId);
        loadJob = BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE,
            CoroutineStart.DEFAULT, (scope, continuation) -> loader.run((kotlin.coroutines.Continuation) continuation));
    }
}
