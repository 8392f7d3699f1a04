package item

import android.view.View

/** Row binding of a root and the list it holds. */
class ItemBinding(val root: View, val recyclerView: View)
