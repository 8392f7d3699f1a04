/*
 * Builds a horizontal row of equally weighted tabs from the fixed tabs list, each tab a column
 * holding an icon container and a label, and records the icon, label and badge views in maps keyed
 * by tab id. Selection and the downloads count live in properties whose setters return early on
 * unchanged values and otherwise update only the affected views. refreshTabStates reads selectedId
 * to swap each icon between its normal and active resource and each label between regular and bold
 * type. init calls it once after all views exist, so the home tab starts active.
 */
package com.nortano.app.ui.nav

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.sellania.movies.tv.R
import fonts.FontLoader
import app.downloads.ClickDispatcher
import tabs.TabItem

/**
 * The app's weighted bottom navigation bar. Owns its tab model, icon/label
 * views, badges, and selected-state styling.
 */
class BottomTabBar(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs) {

    /**
     * List order is the left-to-right order of tabs; only the downloads entry has a count badge
     * and only the me entry has a red dot, so badgeViews ends up with a single key.
     */
    val tabs = listOf(
        TabItem(R.id.home, R.mipmap.ic_tab_home_unactive_dark, R.mipmap.ic_tab_home_active, R.string.tab_home),
        TabItem(R.id.rewards, R.drawable.ic_tab_rewards, R.drawable.ic_tab_rewards_active, R.string.tab_rewards),
        TabItem(R.id.downloads, R.mipmap.ic_tab_downloads_unactive_dark, R.mipmap.ic_tab_downloads_active, R.string.tab_downloads, hasCountBadge = true),
        TabItem(R.id.me, R.mipmap.ic_tab_me_unactive_dark, R.mipmap.ic_tab_me_active, R.string.tab_me, hasRedDot = true),
    )

    /**
     * Filled once in init; LinkedHashMap keeps insertion order, which follows the tabs list.
     */
    val iconViews = LinkedHashMap<Int, ImageView>()
    val labelViews = LinkedHashMap<Int, TextView>()
    val badgeViews = LinkedHashMap<Int, TextView>()

    var selectedId: Int = R.id.home
        set(value) {
            // Assigning the current id does nothing; any other id restyles every tab at once.
            if (field == value) return
            field = value
            refreshTabStates()
        }

    /** 0 hides the badge entirely; anything higher shows its (capped "99+") count. */
    var downloadsCount: Int = 0
        set(value) {
            // Unchanged values skip the update. 99 stays 99 while 150 becomes 99+, and a negative
            // count also leaves the badge hidden because isVisible needs a value above 0.
            if (field == value) return
            field = value
            badgeViews[R.id.downloads]?.apply {
                isVisible = field > 0
                text = if (field > 99) "99+" else field.toString()
            }
        }

    var onTabSelected: ((Any?) -> Any?)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.BOTTOM
        // Gravity.BOTTOM aligns tab columns of differing heights on their lower edge, above an 8dp
        // bottom padding.
        setPadding(0, 0, 0, dpToPx(8))

        val iconSize = dpToPx(24)
        val regularTypeface = FontLoader.load(context, R.font.mulish_regular)

        tabs.forEach { tab ->
            val tabLayout = LinearLayout(context).apply {
                // The tab's id, so links and TV controls that click a tab by its id name find it.
                id = tab.id
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Zero width with weight 1 splits the bar's width evenly among the four tabs.
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                isClickable = true
                isFocusable = true
                // The whole column, not only its icon, is the click target; the dispatcher
                // receives this bar and the tab.
                setOnClickListener(ClickDispatcher(9, this@BottomTabBar, tab))
            }

            val iconContainer = FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                // Children of the icon container are not clipped to its 24dp bounds when drawn.
                clipChildren = false
            }
            val icon = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
                setImageResource(tab.iconRes)
            }
            iconContainer.addView(icon)

            // The 6dp dot is pinned to the icon's top-end corner and nothing in this class changes
            // its visibility afterwards.
            if (tab.hasRedDot) {
                val dot = View(context).apply {
                    setBackgroundResource(R.drawable.bg_red_dot)
                }
                iconContainer.addView(
                    dot,
                    FrameLayout.LayoutParams(dpToPx(6), dpToPx(6), Gravity.TOP or Gravity.END),
                )
            }

            if (tab.hasCountBadge) {
                val badge = TextView(context).apply {
                    setBackgroundResource(R.drawable.bg_nav_badge)
                    // 0xFF101114 exceeds Int.MAX_VALUE, so Kotlin types it as Long and toInt() is
                    // needed to pass it as an ARGB colour int.
                    setTextColor(0xFF101114.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
                    typeface = FontLoader.load(context, R.font.mulish_bold)
                    includeFontPadding = false
                    gravity = Gravity.CENTER
                    minWidth = dpToPx(15)
                    setPadding(dpToPx(3), 0, dpToPx(3), 0)
                    // Starts hidden; the downloadsCount setter is the only code here that shows
                    // it, and only once the count moves away from 0.
                    isGone = true
                }
                iconContainer.addView(
                    badge,
                    FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        dpToPx(15),
                        Gravity.TOP or Gravity.END,
                    ),
                )
                badgeViews[tab.id] = badge
            }

            val label = TextView(context).apply {
                setText(tab.labelRes)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                typeface = regularTypeface
                includeFontPadding = false
                gravity = Gravity.CENTER_HORIZONTAL
                maxLines = 1
            }.also {
                it.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dpToPx(2)
                }
            }

            tabLayout.addView(iconContainer)
            tabLayout.addView(label)
            addView(tabLayout)
            iconViews[tab.id] = icon
            labelViews[tab.id] = label
        }

        refreshTabStates()
    }

    fun refreshTabStates() {
        val regularTypeface = FontLoader.load(context, R.font.mulish_regular)
        val boldTypeface = FontLoader.load(context, R.font.mulish_bold)
        tabs.forEach { tab ->
            val isActive = tab.id == selectedId
            iconViews[tab.id]?.setImageResource(
                if (isActive) tab.activeIconRes else tab.iconRes,
            )
            labelViews[tab.id]?.run {
                // The colour is white in both states, so only the typeface tells the active label
                // apart.
                setTextColor(Color.WHITE)
                typeface = if (isActive) boldTypeface else regularTypeface
            }
        }
    }

    /**
     * Same truncating conversion as the badge sizes use: 15dp at density 2.75 is 41px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
