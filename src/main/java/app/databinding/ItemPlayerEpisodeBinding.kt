package app.databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** View holder for item_player_episode. */
class ItemPlayerEpisodeBinding(
    @JvmField val root: LinearLayout,
    @JvmField val mark: ImageView,
    @JvmField val runtime: TextView,
    @JvmField val title: TextView,
)
