package databinding

import android.view.View

/** Views of item_history_row. */
class ItemHistoryRowBinding(
    val rootView: View,
    val art: View,
    val more: View,
    val play: View,
    val progress: View,
    val remaining: View,
    val subtitle: View,
    val title: View,
)
