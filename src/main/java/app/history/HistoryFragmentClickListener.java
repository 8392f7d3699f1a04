/*
 * Click handler for a HistoryFragment whose action is fixed by the kind given at construction.
 * Kind 0 navigates up from the fragment. Any other kind builds a confirmation
 * dialog, and only its positive button acts, by handing the fragment to DialogActionListener with
 * code 2.
 */
package app.history;

import android.view.View;

import com.nortano.app.ui.me.HistoryFragment;
import com.sellania.movies.tv.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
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
                NavHostFragment.findNavController(this.fragment).navigateUp();
                return;
            }
            default: {
                Fragment historyFragment = this.fragment;
                AlertDialog.Builder builder = new AlertDialog.Builder(historyFragment.requireContext());
                builder.setMessage(R.string.history_clear_confirm);
                builder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.history_remove_all, new DialogActionListener(historyFragment, 2)).show();
                return;
            }
        }
    }
}
