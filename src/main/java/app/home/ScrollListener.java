/*
 * Scroll callback whose kind picks what a RecyclerView scroll updates, with target holding the
 * object to update. Kind 0 turns the vertical offset of a FeedFragment list into header progress.
 * Other kinds keep a SearchFragment's selected hot tab in step with the layout manager.
 */
package app.home;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortano.app.ui.search.SearchFragment;
import com.sellania.movies.tv.R;


public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final int kind;
    public final Object target;

    public ScrollListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                // Header progress runs from 0 to 1 over twice the header height.
                FeedFragment feedFragment = (FeedFragment) obj;
                // Example: a header height of 120 px gives 240, so an offset of 60 px yields 0.25.
                // Offsets past 240 give values above 1, and setProgress clamps those.
                float headerHeight = feedFragment.getResources().getDimensionPixelSize(R.dimen.header_height) * 2.0f;
                ((ScrollProgressViewModel) feedFragment.getSecondaryViewModel().getValue()).setProgress(recyclerView.computeVerticalScrollOffset() / headerHeight);
                break;
            default:
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                LinearLayoutManager linearLayoutManager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
                if (linearLayoutManager != null) {
                    int position = linearLayoutManager.findFirstVisibleItemPosition();
                    // A negative position is ignored. buildHotTabs runs only when the position
                    // differs from selectedHotIndex, so repeated scroll events at the same
                    // position do no work.
                    if (position >= 0) {
                        SearchFragment searchFragment = (SearchFragment) obj;
                        if (position != searchFragment.selectedHotIndex) {
                            searchFragment.selectedHotIndex = position;
                            searchFragment.buildHotTabs();
                            break;
                        }
                    }
                }
                break;
        }
    }
}
