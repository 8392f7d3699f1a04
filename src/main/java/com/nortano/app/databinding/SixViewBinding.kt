package com.nortano.app.databinding

import android.view.View

/** Root plus five child views of a row layout, in the layout's id order. */
class SixViewBinding(val root: View, val first: View, val second: View, val third: View, val fourth: View, val fifth: View)
