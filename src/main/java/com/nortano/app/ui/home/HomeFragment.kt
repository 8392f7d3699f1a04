/*
 * Builds the home screen by inflating the layout, checking that every required child view exists
 * and wrapping them in a LockHolder, then linking a ViewPager2 to a TabLayout. Tab rows come first
 * from a cached text file. They are replaced whenever the feed repository emits a refresh, and
 * refreshTabTypefaces makes the selected label bold after every selection, page change or tab
 * update. The header background fades in with the view model's progress value, and the coin
 * balance and item progress arrive through coroutines tied to the view lifecycle. The binding
 * exists only between onCreateView and onDestroyView, so every access must fall inside that
 * window.
 */
package com.nortano.app.ui.home

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.nortano.app.data.local.FeedSnapshotCache
import com.sellania.mobile.HomeIntegration
import com.sellania.movies.tv.R

import databinding.LockHolder

import app.feed.FeedRepository

import home.HomeFragmentPagerAdapter
import app.home.HomeTab
import app.home.HomeTabs
import app.home.ScrollProgressViewModel

import java.io.File

import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; binding dereferences it with !!, so
     * reading binding outside that window throws.
     */
    var _binding: LockHolder? = null
    val binding get() = _binding!!
    val viewModel by viewModels<ScrollProgressViewModel>()
    var tabMediator: TabLayoutMediator? = null

    /**
     * One repository per fragment instance; it receives item progress and also supplies the
     * refreshed tab titles and refresh events.
     */
    val homeTabsHelper = FeedRepository()

    /** Tab titles/order. */
    var tabs: List<HomeTab> = HomeTabs.tabs

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // missingId always holds the id being looked up at each step, so the exception names the
        // exact view that failed; if coinBalance and coinChip are found but header is not, the
        // message names header.
        var missingId = R.id.coinBalance
        val coinBalance = ViewBindings.findChildViewById<TextView>(view, R.id.coinBalance)
        if (coinBalance != null) {
            missingId = R.id.coinChip
            val coinChip = ViewBindings.findChildViewById<LinearLayout>(view, R.id.coinChip)
            if (coinChip != null) {
                missingId = R.id.header
                val header = ViewBindings.findChildViewById<LinearLayout>(view, R.id.header)
                if (header != null) {
                    missingId = R.id.headerRow
                    // headerRow, logo and searchAction are only checked for presence and are not
                    // passed to LockHolder.
                    if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.headerRow) != null) {
                        missingId = R.id.logo
                        if (ViewBindings.findChildViewById<ImageView>(view, R.id.logo) != null) {
                            missingId = R.id.pager
                            val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.pager)
                            if (pager != null) {
                                missingId = R.id.searchAction
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.searchAction) != null) {
                                    missingId = R.id.searchHint
                                    val searchHint = ViewBindings.findChildViewById<TextView>(view, R.id.searchHint)
                                    if (searchHint != null) {
                                        missingId = R.id.searchPill
                                        val searchPill = ViewBindings.findChildViewById<LinearLayout>(view, R.id.searchPill)
                                        if (searchPill != null) {
                                            missingId = R.id.tabStrip
                                            val tabStrip = ViewBindings.findChildViewById<TabLayout>(view, R.id.tabStrip)
                                            if (tabStrip != null) {
                                                missingId = R.id.topScrim
                                                val topScrim = ViewBindings.findChildViewById<View>(view, R.id.topScrim)
                                                if (topScrim != null) {
                                                    // The cast assumes the layout root is a FrameLayout;
                                                    // any other root type throws a ClassCastException
                                                    // here.
                                                    _binding = LockHolder(
                                                        view as FrameLayout, coinBalance, coinChip, header,
                                                        pager, searchHint, searchPill, tabStrip, topScrim
                                                    )
                                                    return binding.root
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The status bar's top inset becomes the header's top padding while the other paddings
        // stay the same, and the insets are returned unconsumed so later views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.header) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }
        // On every layout change, the current progress is reapplied as the header background
        // alpha, with 0 used before any value is posted; 0.5 gives 127 (127.5 truncated) and 1.4
        // clamps to 1, giving 255.
        binding.header.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val progress = viewModel.progressLive.value ?: 0f
            binding.header.background?.alpha = (progress.coerceIn(0f, 1f) * 255).toInt()
        }
        // The header starts with a fully transparent background; the listeners use background?. so
        // they do nothing while no drawable is set.
        val headerBackground = ColorDrawable(ContextCompat.getColor(requireContext(), R.color.bg))
        headerBackground.alpha = 0
        binding.header.background = headerBackground
        binding.coinChip.setOnClickListener {
            findNavController().navigate(R.id.rewards)
        }

        // Each progress triple is forwarded to the repository; collection stops when the view
        // lifecycle is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.itemProgressFlow.collect { (categoryId, itemId, startSeconds) ->
                homeTabsHelper.setItemProgress(categoryId, itemId, startSeconds)
            }
        }

        // Uses the same clamp-and-scale mapping as the layout listener, so both paths produce the
        // same alpha for a given progress.
        viewModel.progressLive.observe(viewLifecycleOwner) { progress ->
            binding.header.background?.alpha = (progress.coerceIn(0f, 1f) * 255).toInt()
        }

        // Cached tab rows, one "id<TAB>label" per line; unreadable or missing data yields no rows.
        val cachedTabs = runCatching {
            val file = File(FeedSnapshotCache.rootDir, "tabs.txt")
            // A missing file gives an empty list, so the default tabs are kept.
            if (!file.exists()) return@runCatching emptyList<Pair<Int, String>>()
            file.readLines().mapNotNull { line ->
                val tabId = line.substringBefore('\t').toIntOrNull() ?: return@mapNotNull null
                val label = line.substringAfter('\t', "").takeUnless { it.isBlank() }
                    ?: return@mapNotNull null
                tabId to label
            }
        }.getOrDefault(emptyList())
        // At least two cached rows are needed; with fewer, tabs keeps the HomeTabs.tabs value.
        if (cachedTabs.size >= 2) {
            tabs = HomeTabs.filterTabs(cachedTabs.map { HomeTab(id = it.first, label = it.second) })
        }

        // The adapter is built from tabs as they stand now; later changes reach it through
        // setTabs.
        binding.pager.adapter = HomeFragmentPagerAdapter(childFragmentManager, lifecycle, tabs)
        // The pager keeps one page alive on each side of the current one.
        binding.pager.offscreenPageLimit = 1
        // Swiping is off, so pages change only through the tab strip or setCurrentItem.
        binding.pager.isUserInputEnabled = false

        // A position past the end of tabs gets an empty label instead of throwing.
        tabMediator = TabLayoutMediator(binding.tabStrip, binding.pager) { tab, position ->
            tab.text = tabs.getOrNull(position)?.label ?: ""
        }.also { it.attach() }
        binding.tabStrip.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                refreshTabTypefaces()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        refreshTabTypefaces()
        // This runs only on first creation; after a restore, the pager keeps the position it had.
        if (savedInstanceState == null) {
            // Keep user on Trending (default) whenever available.
            binding.pager.setCurrentItem(findDefaultTabIndex(tabs), false)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission rebuilds the tabs from the current homeFeedTitles; the emitted value
            // itself is ignored.
            homeTabsHelper.homeFeedRefresher.collect {
                val newRows = homeTabsHelper.homeFeedTitles.map { (id, name) ->
                    HomeTab(id = id, label = name)
                }
                tabs = HomeTabs.filterTabs(newRows)
                (binding.pager.adapter as? HomeFragmentPagerAdapter)?.setTabs(tabs)
                refreshTabTypefaces()
            }
        }
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                refreshTabTypefaces()
            }
        })
        binding.searchPill.setOnClickListener {
            findNavController().navigate(R.id.search)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // A null balance hides the label; any other value is shown as its string form.
            HomeIntegration.coinBalanceFlow.collect { balance ->
                if (balance == null) {
                    binding.coinBalance.visibility = View.GONE
                } else {
                    binding.coinBalance.visibility = View.VISIBLE
                    binding.coinBalance.text = "$balance"
                }
            }
        }
        // The search hint cycles the default titles while the view is started.
        viewLifecycleOwner.lifecycleScope.launch { app.home.HomeFragmentCollector(this@HomeFragment, 0).collect() }
        // Hands the whole binding to HomeIntegration after all local wiring is in place.
        HomeIntegration.bind(binding)
    }

    override fun onDestroyView() {
        // The mediator and adapter are released while binding is still reachable; _binding is
        // cleared last, so the pager can still be accessed here.
        tabMediator?.detach()
        tabMediator = null
        binding.pager.adapter = null
        super.onDestroyView()
        _binding = null
    }

    fun refreshTabTypefaces() {
        // Returns early when the fragment is not attached to a context.
        val ctx = context ?: return
        val bold = ResourcesCompat.getFont(ctx, R.font.mulish_bold)
        val regular = ResourcesCompat.getFont(ctx, R.font.mulish_regular)
        val count = binding.tabStrip.tabCount
        for (i in 0 until count) {
            val tab = binding.tabStrip.getTabAt(i) ?: continue
            // The label is the first TextView child of the tab's view; tabs without a
            // TextView child are skipped.
            val labelView = tab.view?.children?.firstOrNull { it is TextView } as? TextView ?: continue
            // selectedTabPosition is -1 when no tab is selected, which makes every label regular;
            // a tab with no parent throws.
            val selected = tab.parent?.selectedTabPosition ?: throw IllegalArgumentException("Tab not attached to a TabLayout")
            val isSelected = selected != -1 && selected == tab.position
            labelView.typeface = if (isSelected) bold else regular
            // The text size is reset to 14sp on every pass, whichever typeface is chosen.
            labelView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
        }
    }

    companion object {
        @JvmField
        val defaultTabTitles = listOf(
            "Dexter",
            "Gotham",
            "Merlin",
            "The Terminal List",
            "Lupin",
            "Tulsa King",
            "Wednesday"
        )

        /**
         * The index is chosen in order: tabId 1 first, then a label equal to "Trending" ignoring
         * case, then index 1 clamped to the list. Three unmatched tabs give 1, one tab gives 0,
         * and an empty list also gives 0 because lastIndex -1 is raised to 0.
         */
        fun findDefaultTabIndex(tabs: List<HomeTab>): Int {
            val trendingIndex = tabs.indexOfFirst { it.id == 1 }
                .takeIf { it >= 0 }
            if (trendingIndex != null) return trendingIndex

            val trendingLabelIndex = tabs.indexOfFirst { it.label.equals("Trending", ignoreCase = true) }
                .takeIf { it >= 0 }
            if (trendingLabelIndex != null) return trendingLabelIndex

            return 1.coerceIn(0, tabs.lastIndex.coerceAtLeast(0))
        }
    }
}
