/*
 * Actions for the rows of a SettingsFragment, chosen by kind. Kind 0 navigates to R.id.privacy.
 * Kind 1 shows an update-checking toast and launches MultiTaskContinuation.checkForUpdate in the
 * view's lifecycle scope. Kind 2 empties the image loader's memory and disk caches and then
 * refreshes the screen. Any other kind asks for confirmation before DialogActionListener with code
 * 3 acts. Every branch returns Unit.
 */
package app.history;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.navigation.fragment.NavHostFragment;

import com.nortano.app.data.local.MultiTaskContinuation;
import com.nortano.app.ui.me.SettingsFragment;
import com.sellania.movies.tv.R;

import app.downloads2.DialogActionListener;
import coil.Coil;
import coil.ImageLoader;
import coil.disk.DiskCache;
import coil.memory.MemoryCache;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class SettingsActions implements Function0<Object> {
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
                NavHostFragment.findNavController(settingsFragment).navigate(R.id.privacy, null, null);
                return Unit.INSTANCE;
            }
            case 1: {
                SettingsFragment settingsFragment = this.fragment;
                FragmentActivity activity = settingsFragment.getActivity();
                // getActivity() can return null, and then neither the toast nor the task runs, because the
                // toast needs that context.
                if (activity != null) {
                    Toast.makeText(activity, R.string.update_checking, 0).show();
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(settingsFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (scope, continuation) -> MultiTaskContinuation.INSTANCE.checkForUpdate(settingsFragment, continuation));
                }
                return Unit.INSTANCE;
            }
            case 2: {
                SettingsFragment settingsFragment = this.fragment;
                ImageLoader imageLoader = Coil.imageLoader(settingsFragment.requireContext());
                // Any Throwable raised while reading or clearing the caches is caught, so
                // the toast and rebuild below still run even when clearing fails.
                try {
                    MemoryCache memoryCache = imageLoader.getMemoryCache();
                    // Either cache may be null, and a null one is skipped.
                    if (memoryCache != null) {
                        memoryCache.clear();
                    }
                    DiskCache diskCache = imageLoader.getDiskCache();
                    if (diskCache != null) {
                        diskCache.clear();
                    }
                }
                catch (Throwable throwable) {
                    ResultKt.createFailure(throwable);
                }
                settingsFragment.showToast(R.string.settings_cache_cleared);
                settingsFragment.rebuildSections();
                return Unit.INSTANCE;
            }
            default: {
                Fragment settingsFragment = this.fragment;
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsFragment.requireContext());
                builder.setTitle(R.string.history_clear);
                builder.setMessage(R.string.history_clear_confirm);
                // This dialog also sets a title and uses the action_cancel and settings_clear
                // labels. Only the positive button acts, through DialogActionListener with code 3.
                builder.setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.settings_clear, new DialogActionListener(settingsFragment, 3)).show();
                return Unit.INSTANCE;
            }
        }
    }
}
