package com.nortano.app.databinding

import android.widget.LinearLayout
import android.widget.TextView

/** Views of item_search_suggest. */
class SuggestionItemBinding(val root: LinearLayout, val title: TextView)
