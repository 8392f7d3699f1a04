/*
 * Action bound to a FeedFragment. Kind 0 returns the int stored under "tab_id" in the fragment's
 * arguments, boxed as an Integer. Any other kind navigates to the rewards destination and returns
 * Unit.INSTANCE.
 */
package app.home;

import com.sellania.movies.tv.R;

import androidx.navigation.fragment.NavHostFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class ArgumentReader implements Function0<Object> {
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
                return Integer.valueOf(this.fragment.requireArguments().getInt("tab_id"));
            default:
                NavHostFragment.findNavController(this.fragment).navigate(R.id.rewards, null, null);
                return Unit.INSTANCE;
        }
    }
}
