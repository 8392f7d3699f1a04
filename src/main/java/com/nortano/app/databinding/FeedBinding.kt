package com.nortano.app.databinding

import android.widget.LinearLayout

/** Promo row binding. */
class FeedBinding(val root: LinearLayout)
