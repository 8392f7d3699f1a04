/*
 * Builds single-choice dialogs for two settings, and the constructor's parameter order picks which
 * one. (PrefsStore, SettingsFragment) sets kind 0, the quality picker, and (SettingsFragment,
 * PrefsStore) sets kind 1, the concurrent-download picker. Each dialog lists labels and preselects
 * the current value. Picks go to a SettingsDialogClickListener with the same kind, the same store
 * and the same fragment.
 */
package app.history;

import com.nortano.app.data.local.PrefsStore;
import com.nortano.app.ui.me.SettingsFragment;
import com.sellania.movies.tv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import app.playback.SourceSelector;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class SettingsDialogAction implements Function0<Object> {
    public final int kind;
    public final PrefsStore settings;
    public final SettingsFragment fragment;

    public SettingsDialogAction(PrefsStore prefsStore, SettingsFragment settingsFragment) {
        this.kind = 0;
        this.settings = prefsStore;
        this.fragment = settingsFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                List heights = SourceSelector.standardHeights;
                ArrayList<String> labels = new ArrayList<>(heights.size());
                Iterator iterator = heights.iterator();
                while (iterator.hasNext()) {
                    int height = ((Number)iterator.next()).intValue();
                    // Height 0 gets the quality_auto string, and any other height gets a P suffix,
                    // so 1080 becomes "1080P".
                    labels.add(height == 0 ? this.fragment.getString(R.string.quality_auto) : height + "P");
                }
                String[] items = labels.toArray(new String[0]);
                PrefsStore prefsStore = this.settings;
                // The list index is also the dialog item index, so labels and heights must keep
                // the same order. A stored quality missing from the list gives -1, which falls
                // back to item 0.
                int index = heights.indexOf(prefsStore.preferredQuality());
                int checked = index >= 0 ? index : 0;
                SettingsFragment settingsFragment = this.fragment;
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsFragment.requireContext());
                builder.setTitle(R.string.settings_quality);
                SettingsDialogClickListener listener = new SettingsDialogClickListener(prefsStore, settingsFragment, 0);
                builder.setSingleChoiceItems((CharSequence[])items, checked, listener);
                // Only a negative button is added. The choice itself is handled by the item
                // listener set above.
                builder.setNegativeButton(R.string.action_cancel, null).show();
                return Unit.INSTANCE;
            }
            default: {
                String[] items = new String[]{"1", "2", "3"};
                SettingsFragment settingsFragment = this.fragment;
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsFragment.requireContext());
                builder.setTitle(R.string.settings_concurrent);
                PrefsStore prefsStore = this.settings;
                // The stored count, 2 when the key is unset, is clamped to 1..3 and
                // is then lowered by one to become an item index. For example, a stored 2 selects
                // "2" at index 1.
                int checked = RangesKt.coerceIn(prefsStore.prefs.getInt("max_concurrent_downloads", 2), 1, 3) - 1;
                SettingsDialogClickListener listener = new SettingsDialogClickListener(prefsStore, settingsFragment, 1);
                builder.setSingleChoiceItems((CharSequence[])items, checked, listener);
                builder.setNegativeButton(R.string.action_cancel, null).show();
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Sets the same fields as the first constructor, but the reversed parameter order selects kind
     * 1.
     */
    public SettingsDialogAction(SettingsFragment settingsFragment, PrefsStore prefsStore) {
        this.kind = 1;
        this.fragment = settingsFragment;
        this.settings = prefsStore;
    }
}
