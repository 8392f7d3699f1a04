/*
 * Plain holder that pairs a HomeFragment with an action code and has no behaviour of its own.
 */
package app.home;

import com.nortano.app.ui.home.HomeFragment;

public final class HomeFragmentRef {
    public final int action;
    public final HomeFragment fragment;

    public HomeFragmentRef(HomeFragment homeFragment, int action) {
        this.action = action;
        this.fragment = homeFragment;
    }
}
