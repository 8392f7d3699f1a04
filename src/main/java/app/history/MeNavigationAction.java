/*
 * Zero-argument action for MeFragment that calls l on what a.a_2.o returns for the fragment, with
 * both extra arguments null. Kind 0 passes R.id.settings and any other kind passes R.id.my_list;
 * both return we.n_2.a.
 */
package app.history;

import com.nortano.app.ui.me.MeFragment;
import com.sellania.movies.tv.R;

public final class MeNavigationAction implements kf.a_2 {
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
                a.a_2.o(meFragment).l(R.id.settings, null, null);
                return we.n_2.a;
            }
            default: {
                MeFragment meFragment = this.fragment;
                a.a_2.o(meFragment).l(R.id.my_list, null, null);
                return we.n_2.a;
            }
        }
    }
}
