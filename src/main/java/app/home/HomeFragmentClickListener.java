/*
 * Click handler for HomeFragment whose clickAction picks the destination. Action 0 opens the
 * rewards destination and every other value opens search, both through the fragment's nav
 * controller with no arguments or navigation options.
 */
package app.home;

import android.view.View;

import com.nortano.app.ui.home.HomeFragment;
import com.sellania.movies.tv.R;

import androidx.navigation.fragment.NavHostFragment;

import java.util.List;

public final class HomeFragmentClickListener implements View.OnClickListener {
    public final int clickAction;
    public final HomeFragment fragment;

    public HomeFragmentClickListener(HomeFragment homeFragment, int clickAction) {
        this.clickAction = clickAction;
        this.fragment = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        int action = this.clickAction;
        HomeFragment homeFragment = this.fragment;
        switch (action) {
            case 0:
                List list = HomeFragment.defaultTabTitles;
                NavHostFragment.findNavController(homeFragment).navigate(R.id.rewards, null, null);
                break;
            // Any action other than 0, not only 1, ends up here and opens search.
            default:
                List list2 = HomeFragment.defaultTabTitles;
                NavHostFragment.findNavController(homeFragment).navigate(R.id.search, null, null);
                break;
        }
    }
}
