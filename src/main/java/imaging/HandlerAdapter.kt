package imaging

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Pads a screen's root with the system-bar insets (kind tells the screen: 12 me, 13 my list, 14 privacy, 15 settings). */
class HandlerAdapter(val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, v.paddingBottom)
        return insets
    }
}
