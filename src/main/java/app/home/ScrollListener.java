/*
 * Scroll callback whose kind picks what a RecyclerView scroll updates, with target holding the
 * object to update. Kind 0 turns the vertical offset of a FeedFragment list into header progress.
 * Kind 1 recomputes a ScrollbarController's visibility flags, thumb positions and state. Other
 * kinds keep a SearchFragment's selected hot tab in step with the layout manager.
 */
package app.home;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortano.app.ui.search.SearchFragment;
import com.sellania.movies.tv.R;

import recycler.LayoutManagerBase;
import recycler.OnScrollCallback;
import recycler.ScrollbarController;

public final class ScrollListener extends OnScrollCallback {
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
                float headerHeight = feedFragment.resources().getDimensionPixelSize(R.dimen.header_height) * 2.0f;
                ((ScrollProgressViewModel) feedFragment.secondaryViewModel.getValue()).setProgress(recyclerView.computeVerticalScrollOffset() / headerHeight);
                break;
            case 1:
                // Recomputes which scrollbars are needed and where their thumbs sit.
                ScrollbarController scroller = (ScrollbarController) obj;
                int computeHorizontalScrollOffset = recyclerView.computeHorizontalScrollOffset();
                int computeVerticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                int minimumRange = scroller.minimumRange;
                int computeVerticalScrollRange = scroller.recyclerView.computeVerticalScrollRange();
                int viewHeight = scroller.viewHeight;
                // A bar is needed only when the content is longer than the view and the view is at
                // least minimumRange pixels in that direction.
                scroller.needVertical = computeVerticalScrollRange - viewHeight > 0 && viewHeight >= minimumRange;
                int computeHorizontalScrollRange = scroller.recyclerView.computeHorizontalScrollRange();
                int viewWidth = scroller.viewWidth;
                boolean needHorizontal = computeHorizontalScrollRange - viewWidth > 0 && viewWidth >= minimumRange;
                scroller.needHorizontal = needHorizontal;
                boolean needVertical = scroller.needVertical;
                if (needVertical || needHorizontal) {
                    if (needVertical) {
                        float height = viewHeight;
                        // The center maps the middle of the visible window onto the view. A height
                        // of 1000, a range of 4000 and an offset of 1000 give (1000 + 500) * 1000
                        // / 4000 = 375.
                        scroller.verticalThumbCenter = (int) ((computeVerticalScrollOffset + (height / 2.0f)) * height / computeVerticalScrollRange);
                        // The length is the visible fraction of the view, capped at the view size,
                        // so the same numbers give 1000 * 1000 / 4000 = 250.
                        scroller.verticalThumbLength = Math.min(viewHeight, (viewHeight * viewHeight) / computeVerticalScrollRange);
                    }
                    if (scroller.needHorizontal) {
                        float width = viewWidth;
                        scroller.horizontalThumbCenter = (int) ((computeHorizontalScrollOffset + (width / 2.0f)) * width / computeHorizontalScrollRange);
                        scroller.horizontalThumbLength = Math.min(viewWidth, (viewWidth * viewWidth) / computeHorizontalScrollRange);
                    }
                    // A state of 0 or 1 becomes 1, and any other state is left alone while a bar
                    // is still needed.
                    int state = scroller.state;
                    if (state == 0 || state == 1) {
                        scroller.setState(1);
                        break;
                    }
                } else if (scroller.state != 0) {
                    scroller.setState(0);
                    break;
                }
                break;
            default:
                LayoutManagerBase layoutManager = recyclerView.getLayoutManager();
                LinearLayoutManager linearLayoutManager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
                if (linearLayoutManager != null) {
                    int position = linearLayoutManager.N0();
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
