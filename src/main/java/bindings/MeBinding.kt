package bindings

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Views of fragment_me. */
class MeBinding(
    val root: ScrollView,
    val accountId: TextView,
    val accountTitle: TextView,
    val groupCommunity: LinearLayout,
    val groupLibrary: LinearLayout,
    val groupSettings: LinearLayout,
    val historyCard: LinearLayout,
    val historyHeader: LinearLayout,
    val historyRail: RecyclerView,
    val login: TextView,
    val premiumCard: LinearLayout,
    val premiumCta: TextView,
    val premiumSubtitle: TextView,
    val premiumTitle: TextView,
    val rewardsCard: LinearLayout,
    val scan: ImageView,
)
