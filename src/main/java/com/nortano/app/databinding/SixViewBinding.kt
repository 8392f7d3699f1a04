package com.nortano.app.databinding

import android.view.View
import com.sellania.movies.tv.R

/** Root plus five child views of a row layout, in the layout's id order. */
class SixViewBinding(val root: View, val first: View, val second: View, val third: View, val fourth: View, val fifth: View) {
    /** The sport row's empty-state view (item_home_sport only). */
    val empty: View get() = root.findViewById<View>(R.id.empty)!!
}
