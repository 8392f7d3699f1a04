package app.binding

import android.view.View

/** A row that is a single text view. */
class TextItemBinding(@JvmField val root: View)
