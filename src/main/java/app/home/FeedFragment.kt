/*
 * Shows one source's feed as a list that can be refreshed by swiping. onCreateView inflates the
 * layout and builds the binding. onViewCreated then wires the list and the refresh control,
 * observes the tab view model's state and asks it to load the tab for sourceId. binding is usable
 * only between onCreateView and onDestroyView, which clears it. The tab view model is scoped to
 * this fragment, while the scroll view model is the parent HomeFragment's. For source 33, onResume
 * posts a refresh task on the main looper, and onPause and onDestroyView remove it.
 */
package app.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings

import app.databinding.FeedBinding
import app.feed.StreamResolver

import com.sellania.movies.tv.R

class FeedFragment : Fragment() {
    var _binding: FeedBinding? = null
    /**
     * Throws NullPointerException outside the window between onCreateView and onDestroyView, while
     * _binding is null.
     */
    val binding get() = _binding!!
    /**
     * Resolved from ArgumentReader kind 0 on first read. sourceId converts whatever Number comes
     * back to Int, so a fractional value is truncated.
     */
    val sourceIdLazy = lazy(ArgumentReader(this, 0))
    val sourceId: Int get() = (sourceIdLazy.value as Number).toInt()
    val feedViewModel: Lazy<TabContentViewModel> = viewModels()
    /** Shared with the parent HomeFragment, whose header fades with this list's scroll. */
    val secondaryViewModel: Lazy<ScrollProgressViewModel> = viewModels({ requireParentFragment() })
    val feedAdapter: HomeSectionAdapter
    val sectionHolder = StreamResolver()
    val mainHandler = Handler(Looper.getMainLooper())
    /** Reloads the tab and posts itself again 45 s later. */
    val autoRefreshTask: Runnable = object : Runnable {
        override fun run() {
            feedViewModel.value.loadTab(sourceId, true)
            mainHandler.postDelayed(this, 45000)
        }
    }
    var selectedPosition = -1

    /**
     * Checks the required children in layout order, and missingId always names the view being
     * checked. The exception therefore reports the first child that is absent.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feed, group, false)
        var missingId = R.id.error
        val error = ViewBindings.findChildViewById<LinearLayout>(view, R.id.error)
        if (error != null) {
            missingId = R.id.list
            val list = ViewBindings.findChildViewById<RecyclerView>(view, R.id.list)
            if (list != null) {
                missingId = R.id.loading
                val loading = ViewBindings.findChildViewById<ProgressBar>(view, R.id.loading)
                if (loading != null) {
                    missingId = R.id.refresh
                    val refresh = ViewBindings.findChildViewById<SwipeRefreshLayout>(view, R.id.refresh)
                    if (refresh != null) {
                        missingId = R.id.retry
                        val retry = ViewBindings.findChildViewById<TextView>(view, R.id.retry)
                        if (retry != null) {
                            // Assumes the layout root is a FrameLayout; any other root type throws
                            // ClassCastException.
                            val root = view as FrameLayout
                            _binding = FeedBinding(root, error, list, loading, refresh, retry)
                            return root
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * Requires the binding from z. Observation of the state is registered with owner p() before
     * loadTab is called, and the load is not forced because its flag is false.
     */
    override fun onViewCreated(
        view: View,
        bundle: Bundle?
    ) {
        (binding.list as RecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = feedAdapter
            // With no item animator, adapter updates are applied without change animations.
            itemAnimator = null
            addOnScrollListener(ScrollListener(this@FeedFragment, 0))
        }
        (binding.refresh as SwipeRefreshLayout).run {
            setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.brand))
            setOnRefreshListener { feedViewModel.value.loadTab(sourceId, true) }
        }
        // Both sizes are converted from resources to whole pixels before the adapter receives
        // them.
        feedAdapter.maxBannerHeight = resources.getDimensionPixelSize(R.dimen.hero_top_offset)
        feedAdapter.bannerTopPadding = resources.getDimensionPixelSize(R.dimen.hero_sharp_top)
        val state = feedViewModel.value.state
        val owner = viewLifecycleOwner
        val handler = HomeActionHandler(this, 0)
        state.observe(owner) { handler(it) }
        feedViewModel.value.loadTab(sourceId, false)
    }

    /**
     * Cancels any pending auto refresh and drops the binding, so this fragment no longer holds
     * references to its views.
     */
    override fun onDestroyView() {
        mainHandler.removeCallbacks(autoRefreshTask)
        super.onDestroyView()
        _binding = null
    }

    /**
     * Stops the pending auto refresh but keeps the binding, because the view still exists.
     */
    override fun onPause() {
        mainHandler.removeCallbacks(autoRefreshTask)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Source 33 refreshes itself every 45 seconds while shown.
        if (sourceId == 33) {
            // Removing before posting keeps at most one pending refresh, even when onResume runs several
            // times.
            mainHandler.removeCallbacks(autoRefreshTask)
            mainHandler.postDelayed(autoRefreshTask, 45000)
        }
    }

    init {
        // HomeActionHandler kinds 1 to 5 and ArgumentReader kind 1 go to the adapter.
        // HomeActionHandler kind 0 is used separately, as the state observer in onViewCreated.
        feedAdapter = HomeSectionAdapter(
            app.home.HomeActionHandler(this, 1),
            app.home.HomeActionHandler(this, 2),
            app.home.HomeActionHandler(this, 3),
            app.home.HomeActionHandler(this, 4),
            app.home.HomeActionHandler(this, 5),
            ArgumentReader(this, 1)
        )
    }
}
