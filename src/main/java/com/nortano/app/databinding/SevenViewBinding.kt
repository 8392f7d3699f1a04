package com.nortano.app.databinding

import android.view.View

/** Root plus six child views of a row layout, in the layout's id order. */
class SevenViewBinding(
    val root: View, val first: View, val second: View, val third: View, val fourth: View, val fifth: View, val sixth: View,
) {
    val recyclerView: View get() = fourth
}
