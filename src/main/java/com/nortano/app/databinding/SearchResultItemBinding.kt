package com.nortano.app.databinding

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView

/** Views of item_search_result. */
class SearchResultItemBinding(
    val root: LinearLayout, val download: FrameLayout, val meta: TextView, val poster: ShapeableImageView,
    val score: TextView, val title: TextView, val typeIcon: ImageView,
)
