/*
 * Holds the views of the detail screen. The caller finds most of them and passes them to the
 * constructor, and two more are looked up from root while the object is built. Every field is a
 * JvmField, so Java and Kotlin callers read it directly without getters. The inline player's seek
 * bar, time text, up-next box and buttons sit beside the backdrop, action row, resource list and
 * recommendation grid.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.R

/** View holder for fragment_detail, filled by DetailFragment.onCreateView. */
class DetailFragmentBinding(
    @JvmField val actions: LinearLayout,
    @JvmField val back: ImageView,
    @JvmField val backdrop: ImageView,
    @JvmField val downloadPill: LinearLayout,
    @JvmField val episodeStrip: RecyclerView,
    @JvmField val forYouDivider: View,
    @JvmField val forYouHeader: TextView,
    @JvmField val grid: RecyclerView,
    @JvmField val infoButton: LinearLayout,
    @JvmField val inlineControls: FrameLayout,
    @JvmField val inlineFullscreen: ImageButton,
    @JvmField val inlinePip: ImageButton,
    @JvmField val inlinePlaySmall: ImageButton,
    @JvmField val inlinePlayer: PlayerView,
    @JvmField val inlineReplay: LinearLayout,
    @JvmField val inlineSeek: SeekBar,
    @JvmField val inlineTime: TextView,
    @JvmField val inlineUpNext: LinearLayout,
    @JvmField val inlineUpNextAction: TextView,
    @JvmField val inlineUpNextClose: ImageButton,
    @JvmField val inlineUpNextEpisode: TextView,
    @JvmField val inlineUpNextLabel: TextView,
    @JvmField val inlineVolume: ImageButton,
    @JvmField val metaRow: LinearLayout,
    @JvmField val noSource: TextView,
    @JvmField val play: ImageView,
    @JvmField val player: FrameLayout,
    @JvmField val resourceBlock: LinearLayout,
    @JvmField val resourceList: LinearLayout,
    @JvmField val root: FrameLayout,
    @JvmField val title: TextView,
    @JvmField val uploader: TextView,
) {
    /**
     * Property initializers run after the constructor parameters are stored, so root is usable
     * here. A layout without episodesHeader or hiddenViews throws while the binding is built.
     */
    @JvmField val episodesHeader: TextView = root.findViewById<TextView>(R.id.episodesHeader)!!
    /** Holds the episode chip row (original audio, season). */
    @JvmField val hiddenViews: LinearLayout = root.findViewById<LinearLayout>(R.id.hiddenViews)!!
}
