/*
 * Holds the feed state for the selected tab and loads its rows. loadTab first publishes rows from
 * FeedSnapshotCache's memory cache, after applyPromoDefaults, so cached content shows at once. It
 * then launches a RowLoader with those rows and the tab id through CoroutineKt.launch and keeps
 * the job in loadJob. state and mutableState are the same object.
 */
package app.home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.w0_2;

import collections.ChipDefaults;

import com.nortano.app.data.local.FeedSnapshotCache;

import app.feed.FeedRepository;
import app.feed.RowLoader;

import java.util.ArrayList;
import java.util.List;

import jobs.Cancellable;
import jobs.CoroutineJob;
import jobs.CoroutineKt;

public final class TabContentViewModel extends ViewModel {
    public final FeedRepository repository = new FeedRepository();
    public final androidx.lifecycle.g0_2 mutableState;
    public final androidx.lifecycle.g0_2 state;
    public CoroutineJob loadJob;
    public CoroutineJob pendingJob;
    public Integer selectedTab;

    public TabContentViewModel() {
        androidx.lifecycle.g0_2 initialState = new androidx.lifecycle.g0_2(new FeedUiState(13, null, false));
        mutableState = initialState;
        this.state = initialState;
    }

    public final void loadTab(int tabId, boolean force) {
        // Without force, a tab that already shows sections is not reloaded.
        if (!force) {
            Integer currentTab = selectedTab;
            if (currentTab != null && currentTab.intValue() == tabId) {
                FeedUiState current = (FeedUiState) mutableState.d();
                if (current != null) {
                    List sections = current.sections;
                    if (sections != null && !sections.isEmpty()) {
                        return;
                    }
                }
            }
        }

        // Cancelling the previous job first stops a load for an earlier request from running on
        // after loadJob is replaced.
        Cancellable job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }

        this.repository.getClass();
        List cached = (List) FeedSnapshotCache.memoryCache.get(tabId);
        // A tab with nothing cached starts from ChipDefaults.EMPTY rather than from null.
        if (cached == null) {
            cached = ChipDefaults.EMPTY;
        }
        ArrayList rows = FeedRepository.applyPromoDefaults(cached);

        // The last argument is true only when at least one row came from the cache.
        this.mutableState.j(
            new FeedUiState(8, rows, !rows.isEmpty())
        );

        loadJob = CoroutineKt.launch(w0_2.h(this), null,
            new RowLoader(rows, this, tabId, null), 3);
    }
}
