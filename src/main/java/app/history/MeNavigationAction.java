/*
 * Zero-argument action for MeFragment that calls navigate on the fragment's NavController, with
 * both extra arguments null. Kind 0 passes R.id.settings and any other kind passes R.id.my_list;
 * both return Unit.
 */
package app.history;

import com.nortano.app.ui.me.MeFragment;
import com.sellania.movies.tv.R;

import androidx.navigation.fragment.NavHostFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MeNavigationAction implements Function0<Object> {
    public final int kind;
    public final MeFragment fragment;

    public MeNavigationAction(MeFragment meFragment, int n) {
        this.kind = n;
        this.fragment = meFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                MeFragment meFragment = this.fragment;
                NavHostFragment.findNavController(meFragment).navigate(R.id.settings, null, null);
                return Unit.INSTANCE;
            }
            default: {
                MeFragment meFragment = this.fragment;
                NavHostFragment.findNavController(meFragment).navigate(R.id.my_list, null, null);
                return Unit.INSTANCE;
            }
        }
    }
}
