/*
 * Click handler for a HistoryFragment whose action is fixed by the kind given at construction.
 * Kind 0 calls n() on what a.a_2.o returns for the fragment. Any other kind builds a confirmation
 * dialog, and only its positive button acts, by handing the fragment to DialogActionListener with
 * code 2.
 */
package app.history;

import android.view.View;

import com.nortano.app.ui.me.HistoryFragment;
import com.sellania.movies.tv.R;

import h.b_2;
import h.f_2;
import p2.z_2;
import app.downloads2.DialogActionListener;

public final class HistoryFragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final HistoryFragment fragment;

    public HistoryFragmentClickListener(HistoryFragment historyFragment, int n) {
        this.kind = n;
        this.fragment = historyFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                a.a_2.o(this.fragment).n();
                return;
            }
            default: {
                z_2 historyFragment = this.fragment;
                f_2 builder = new f_2(historyFragment.R());
                b_2 params = builder.a;
                // The confirm text is written straight into the builder's params field f, since no
                // message setter is called.
                params.f = params.a.getText(R.string.history_clear_confirm);
                builder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.history_remove_all, new DialogActionListener(historyFragment, 2)).b();
                return;
            }
        }
    }
}
