/*
 * Shows one source's feed as a list that can be refreshed by swiping. z inflates the layout and
 * builds the binding. L then wires the list and the refresh control, observes the tab view model's
 * state and asks it to load the tab for sourceId. binding is usable only between z and B, because
 * B clears it. The tab view model takes its store and extras from a lazy provider built over a
 * lambda that returns this fragment, while the scroll view model uses the store and factory of the
 * object P() returns. For source 33, H posts a refresh task on the main looper, and F and B remove
 * it.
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
import androidx.lifecycle.e1_2
import androidx.lifecycle.x0_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings

import app.databinding.FeedBinding
import app.downloads2.DispatchingCallback
import app.stream.StreamResolver

import com.sellania.movies.tv.R

class FeedFragment : p2.z_2() {
    var _binding: FeedBinding? = null
    /**
     * Throws NullPointerException outside the window between z and B, while _binding is null.
     */
    val binding get() = _binding!!
    /**
     * Resolved from ArgumentReader kind 0 on first read. sourceId converts whatever Number comes
     * back to Int, so a fractional value is truncated.
     */
    val sourceIdLazy = lazy(ArgumentReader(this, 0))
    val sourceId: Int get() = (sourceIdLazy.value as Number).toInt()
    val feedViewModel: e1_2
    val secondaryViewModel: e1_2
    val feedAdapter: HomeSectionAdapter
    val sectionHolder = StreamResolver()
    val mainHandler = Handler(Looper.getMainLooper())
    val autoRefreshTask = a2.b_2(this, 21)
    var selectedPosition = -1

    /**
     * Checks the required children in layout order, and missingId always names the view being
     * checked. The exception therefore reports the first child that is absent.
     */
    override fun z(inflater: LayoutInflater, group: ViewGroup?): View {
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
    override fun L(
        view: View,
        bundle: Bundle?
    ) {
        (binding.list as RecyclerView).apply {
            layoutManager = LinearLayoutManager(R())
            adapter = feedAdapter
            // With no item animator, adapter updates are applied without change animations.
            itemAnimator = null
            j(ScrollListener(this@FeedFragment, 0))
        }
        (binding.refresh as SwipeRefreshLayout).run {
            setColorSchemeColors(ContextCompat.getColor(R(), R.color.brand))
            setOnRefreshListener(DispatchingCallback(this@FeedFragment, 4))
        }
        // Both sizes are converted from resources to whole pixels before the adapter receives
        // them.
        feedAdapter.maxBannerHeight = m().getDimensionPixelSize(R.dimen.hero_top_offset)
        feedAdapter.bannerTopPadding = m().getDimensionPixelSize(R.dimen.hero_sharp_top)
        val state = (feedViewModel.value as TabContentViewModel).state
        val owner = p()
        val observer = j5.k_2(HomeActionHandler(this, 0), 1)
        state.e(owner, observer)
        (feedViewModel.value as TabContentViewModel).loadTab(sourceId, false)
    }

    /**
     * Cancels any pending auto refresh and drops the binding, so this fragment no longer holds
     * references to its views.
     */
    override fun B() {
        mainHandler.removeCallbacks(autoRefreshTask)
        this.w0 = true
        _binding = null
    }

    /**
     * Stops the pending auto refresh but keeps the binding, because the view still exists.
     */
    override fun F() {
        mainHandler.removeCallbacks(autoRefreshTask)
        this.w0 = true
    }

    override fun H() {
        this.w0 = true
        // Source 33 refreshes itself every 45 seconds while shown.
        if (sourceId == 33) {
            // Removing before posting keeps at most one pending refresh, even when H runs several
            // times.
            mainHandler.removeCallbacks(autoRefreshTask)
            mainHandler.postDelayed(autoRefreshTask, 45000)
        }
    }

    init {
        val ownerLambda = FragmentOwnerLambda(this, 3)
        // This lazy is unsynchronized, so concurrent first reads from several threads are not
        // guarded.
        val provider = lazy(LazyThreadSafetyMode.NONE, x0_2(ownerLambda, 7))
        // The store and extras come from the lazy provider through ViewModelLambda kinds 0 and 1,
        // and h5.m_2 supplies the factory.
        feedViewModel = e1_2(
            TabContentViewModel::class,
            ViewModelLambda(provider, 0),
            h5.m_2(3, this, provider),
            ViewModelLambda(provider, 1)
        )
        // The store, factory and extras all come from the object P() returns, through
        // FragmentOwnerLambda kinds 0, 2 and 1. Its lifetime follows that store, not this
        // fragment's.
        secondaryViewModel = e1_2(
            ScrollProgressViewModel::class,
            FragmentOwnerLambda(this, 0),
            FragmentOwnerLambda(this, 2),
            FragmentOwnerLambda(this, 1)
        )
        // HomeActionHandler kinds 1 to 5 and ArgumentReader kind 1 go to the adapter.
        // HomeActionHandler kind 0 is used separately, as the state observer in L.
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
