package app.databinding

import android.view.View

/** Views of fragment_feed. */
class FeedBinding(val root: View, val error: View, val list: View, val loading: View, val refresh: View, val retry: View)
