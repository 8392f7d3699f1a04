/*
 * Reacts to a checked-state change according to a code fixed at construction; the target must be a
 * SettingsFragment for code 0, or the cast throws.
 */
package app.history

import android.widget.CompoundButton
import com.nortano.app.data.local.DownloadNotifier
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.ui.me.SettingsFragment

class SwitchChangeListener(
    val target: Any,
    val action: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (action) {
            0 -> {
                val fragment = target as SettingsFragment
                val prefs = PrefsStore.getInstance(fragment.requireContext())
                prefs.prefs.edit().putBoolean("usage_analytics_enabled", isChecked).apply()
                // The preference is stored first, so when analytics is null only the preference
                // changes.
                DownloadNotifier.analytics?.setAnalyticsCollectionEnabled(isChecked)
            }
            // Other codes were material Chip's own internal listener, which the library keeps.
            else -> {}
        }
    }
}
