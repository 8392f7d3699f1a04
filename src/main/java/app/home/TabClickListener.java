/*
 * Click handler for one tab of a tab strip. It marks the clicked view selected and every sibling
 * unselected, gives text tabs the selected or normal typeface, and then reports its index through
 * the ResultCallback.
 */
package app.home;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import databinding.TabStripBinding;

public final class TabClickListener implements View.OnClickListener {
    public final TabStripBinding container;
    public final Typeface normalFont;
    public final ResultCallback onSelect;
    public final Typeface selectedFont;
    public final int index;

    public TabClickListener(TabStripBinding binding, ResultCallback resultCallback, int index, Typeface typeface, Typeface typeface2) {
        this.container = binding;
        this.onSelect = resultCallback;
        this.index = index;
        this.selectedFont = typeface;
        this.normalFont = typeface2;
    }

    @Override
    public final void onClick(View view) {
        TabStripBinding binding = this.container;
        int childCount = ((LinearLayout) binding.tabContainer).getChildCount();
        // Every child is visited, not only the old and new tab, so only the clicked view ends up
        // selected even if several were selected before.
        for (int i = 0; i < childCount; i++) {
            View childAt = ((LinearLayout) binding.tabContainer).getChildAt(i);
            boolean selected = childAt == view;
            childAt.setSelected(selected);
            // Children that are not TextViews change only their selected state.
            TextView textView = childAt instanceof TextView ? (TextView) childAt : null;
            if (textView != null) {
                textView.setTypeface(selected ? this.selectedFont : this.normalFont);
            }
        }
        this.onSelect.invoke(Integer.valueOf(this.index));
    }
}
