package com.nortano.app.databinding

import android.widget.LinearLayout

/** Views of item_search_hot_card. */
class ItemSearchHotCardBinding(val root: LinearLayout, val rows: LinearLayout)
