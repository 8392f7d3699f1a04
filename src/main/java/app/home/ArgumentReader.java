/*
 * Action bound to a FeedFragment. Kind 0 returns the int stored under "tab_id" in the fragment's
 * arguments, boxed as an Integer. Any other kind navigates to the rewards destination and returns
 * UnitValue.INSTANCE.
 */
package app.home;

import com.sellania.movies.tv.R;

import functions.Action;

import lang.UnitValue;

import util.AppUtils;

public final class ArgumentReader implements Action {
    public final int kind;
    public final FeedFragment fragment;

    public ArgumentReader(FeedFragment feedFragment, int kind) {
        this.kind = kind;
        this.fragment = feedFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Integer.valueOf(this.fragment.requireArgs().getInt("tab_id"));
            default:
                AppUtils.navController(this.fragment).navigate(R.id.rewards, null, null);
                return UnitValue.INSTANCE;
        }
    }
}
