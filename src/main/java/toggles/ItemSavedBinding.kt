/*
 * Inflates one settings switch row and wraps its icon, label and switch.
 */
package toggles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.sellania.movies.tv.R

/** One switch row (item_toggle_row) of the Settings screen. */
class ItemSavedBinding(val root: View, val icon: ImageView, val label: TextView, val toggle: MaterialSwitch) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ItemSavedBinding {
            // Uses parent for layout params without attaching, so the caller adds root to the
            // parent itself.
            val v = inflater.inflate(R.layout.item_toggle_row, parent, false)
            // A layout missing any of the three ids throws here through !!.
            return ItemSavedBinding(v, v.findViewById<ImageView>(R.id.icon)!!, v.findViewById<TextView>(R.id.label)!!, v.findViewById<MaterialSwitch>(R.id.toggle)!!)
        }
    }
}
