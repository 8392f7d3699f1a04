package app.databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** View holder for dialog_episodes (EpisodesSheet). */
class ItemSavedBinding(
    @JvmField val root: LinearLayout,
    @JvmField val close: ImageView,
    @JvmField val episodeList: RecyclerView,
    @JvmField val seasonChip: LinearLayout,
    @JvmField val seasonLabel: TextView,
)
