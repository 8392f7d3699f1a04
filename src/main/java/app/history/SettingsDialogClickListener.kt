/*
 * Applies a choice from a settings list dialog: it stores the value, dismisses the dialog and
 * rebuilds the fragment's sections so they show the new value.
 */
package app.history

import android.content.DialogInterface
import com.nortano.app.data.local.PrefsStore
import app.playback.SourceSelector
import com.nortano.app.ui.me.SettingsFragment

// 0: preferred quality choice, else: concurrent download limit choice
class SettingsDialogClickListener(
    val prefs: PrefsStore,
    val fragment: SettingsFragment,
    val action: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                // The dialog's items must follow the order of standardHeights, since which picks
                // the height directly.
                val height = SourceSelector.standardHeights[which]
                prefs.prefs.edit().putInt("preferred_quality", height).apply()
                dialog.dismiss()
                fragment.rebuildSections()
            }
            else -> {
                // The item index becomes a limit of 1 to 3: index 0 gives 1, and index 5 is capped
                // at 3.
                val max = (which + 1).coerceIn(1, 3)
                prefs.prefs.edit().putInt("max_concurrent_downloads", max).apply()
                dialog.dismiss()
                fragment.rebuildSections()
            }
        }
    }
}
