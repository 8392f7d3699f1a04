/*
 * Actions for the rows of a SettingsFragment, chosen by kind. Kind 0 calls l with R.id.privacy on
 * what a.a_2.o returns for the fragment. Kind 1 shows an update-checking toast and starts a
 * MultiTaskContinuation. Kind 2 empties the image loader's memory and disk caches and then
 * refreshes the screen. Any other kind asks for confirmation before DialogActionListener with code
 * 3 acts. Every branch returns we.n_2.a.
 */
package app.history;

import android.widget.Toast;

import androidx.lifecycle.w0_2;

import com.nortano.app.data.local.MultiTaskContinuation;
import com.nortano.app.ui.me.SettingsFragment;
import com.sellania.movies.tv.R;

import p2.c0_2;
import p2.z_2;

import uf.e0_2;
import app.downloads2.DialogActionListener;
import g7.d_2;
import app.support.j;
import h.f_2;
import h.b_2;

public final class SettingsActions implements kf.a_2 {
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsActions(SettingsFragment settingsFragment, int n) {
        this.kind = n;
        this.fragment = settingsFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                SettingsFragment settingsFragment = this.fragment;
                a.a_2.o(settingsFragment).l(R.id.privacy, null, null);
                return we.n_2.a;
            }
            case 1: {
                z_2 settingsFragment = this.fragment;
                c0_2 activity = settingsFragment.g();
                // g() can return null, and then neither the toast nor the task runs, because the
                // toast needs that context.
                if (activity != null) {
                    Toast.makeText(activity, R.string.update_checking, 0).show();
                    MultiTaskContinuation multiTaskContinuation = new MultiTaskContinuation(settingsFragment, null, 8);
                    e0_2.w(w0_2.f(settingsFragment.p()), null, multiTaskContinuation, 3);
                }
                return we.n_2.a;
            }
            case 2: {
                SettingsFragment settingsFragment = this.fragment;
                y6.j imageLoader = y6.a_2.a(settingsFragment.R());
                // Any Throwable raised while reading or clearing the caches goes to a.a_2.m, so
                // the toast and rebuild below still run even when clearing fails.
                try {
                    d_2 memoryCache = (d_2)imageLoader.c.getValue();
                    // Either cache value may be null, and a null one is skipped. The memory cache
                    // is cleared in two parts, a and b, each through e().
                    if (memoryCache != null) {
                        memoryCache.a.e();
                        memoryCache.b.e();
                    }
                    j diskCache = (j)imageLoader.d.getValue();
                    if (diskCache != null) {
                        diskCache.a();
                    }
                }
                catch (Throwable throwable) {
                    a.a_2.m(throwable);
                }
                settingsFragment.showToast(R.string.settings_cache_cleared);
                settingsFragment.rebuildSections();
                return we.n_2.a;
            }
            default: {
                z_2 settingsFragment = this.fragment;
                f_2 builder = new f_2(settingsFragment.R());
                builder.a(R.string.history_clear);
                b_2 params = builder.a;
                params.f = params.a.getText(R.string.history_clear_confirm);
                // This dialog also sets a title and uses the action_cancel and settings_clear
                // labels. Only the positive button acts, through DialogActionListener with code 3.
                builder.setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.settings_clear, new DialogActionListener(settingsFragment, 3)).b();
                return we.n_2.a;
            }
        }
    }
}
