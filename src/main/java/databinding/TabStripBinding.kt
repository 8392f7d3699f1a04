package databinding

import android.view.View

/** Chip strip of a poster shelf. */
class TabStripBinding(@JvmField val tabContainer: View)
