/*
 * Shows a ranked list beside a column of categories, with the selected category's label as a
 * title. onCreateView inflates the layout and fills binding. onViewCreated then sets insets, the back click and both
 * lists, picks the start category from the "selected" argument and calls loadCategory, which keeps
 * at most one load job. binding is non-null only between onCreateView and onDestroyView, so every binding!! access
 * assumes that order, and onDestroyView cancels the job, detaches both adapters and drops the binding.
 */
package com.nortano.app.ui.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBindings
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sellania.mobile.RowRanking
import com.sellania.movies.tv.R
import app.feed.FeedRepository
import app.ranking.RankCategory
import app.ranking.RankCategoryAdapter
import app.ranking.RankingAdapter
import app.ranking.RankingCallbacks
import app.ranking.RankingArgs
import rankingbinding.FragmentRankingBinding
import tasks.LoadTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RankingFragment : Fragment() {

    /**
     * Set at the end of onCreateView and cleared in onDestroyView; reading it through binding!! outside that window
     * throws NullPointerException.
     */
    var binding: FragmentRankingBinding? = null
    val feedRepo = FeedRepository()
    private var loadJob: Job? = null

    val firstLazyValue = lazy(RankingArgs(this, 0))
    val secondLazyValue = lazy { RankingArgs(this, 1)() as String }
    val thirdLazyValue = lazy { RankingArgs(this, 2)() as String? }
    val fourthLazyValue = lazy { RankingArgs(this, 3)() as String? }
    val fifthLazyValue = lazy { RankingArgs(this, 4)() as String? }
    private val fallbackCategories = lazy(RankingArgs(this, 5))

    val defaultCategories = listOf(
        RankCategory("Popular", "POPULAR"),
        RankCategory("TOP100", "POPULAR"),
        RankCategory("Anime", "POPULAR", "ANIME"),
        RankCategory("K-Drama", "POPULAR", "K-DRAMA"),
        RankCategory("Black Drama", "POPULAR", "BLACK_DRAMA"),
        RankCategory("SA Drama", "POPULAR", "SA_DRAMA"),
        RankCategory("C-Drama", "POPULAR", "C_DRAMA"),
        RankCategory("Thai-Drama", "POPULAR", "THAI_DRAMA"),
        RankCategory("New", "NEWEST"),
        RankCategory("Returnings", "POPULAR"),
        RankCategory("Action", "POPULAR", "ACTION"),
        RankCategory("Fantasy", "POPULAR", "FANTASY"),
        RankCategory("Sci-Fi", "POPULAR", "SCI_FI"),
        RankCategory("Superhero", "POPULAR", "SUPERHERO")
    )

    /**
     * Built once per instance and reattached each time onViewCreated runs, since onDestroyView only detaches it from the
     * list.
     */
    val rankingAdapter = RankingAdapter(RankingCallbacks(this, 1), RankingCallbacks(this, 2))

    val categoryAdapter = lazy { RankingArgs(this, 6)() as RankCategoryAdapter }

    // Categories supplied by RowRanking win over the built-in fallback list.
    @Suppress("UNCHECKED_CAST")
    val categories: List<RankCategory>
        get() = (RowRanking.categories(this) ?: fallbackCategories.value) as List<RankCategory>

    /**
     * The pending load is cancelled first, then both adapters are detached while binding is still
     * set, and binding is nulled last, so none of the binding!! reads here can fail.
     */
    override fun onDestroyView() {
        loadJob?.cancel(null)
        binding!!.list.adapter = null
        binding!!.categories.adapter = null
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root) { _, insets ->
            val bar = binding!!.topBar
            bar.setPadding(bar.paddingLeft, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, bar.paddingRight, bar.paddingBottom)
            insets
        }
        binding!!.back.setOnClickListener { findNavController().navigateUp() }

        binding!!.categories.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding!!.categories.adapter = categoryAdapter.value
        // The column is shown only with two or more categories; with one or none it is GONE.
        binding!!.categories.visibility = if (categories.size > 1) View.VISIBLE else View.GONE

        binding!!.list.layoutManager = LinearLayoutManager(requireContext())
        binding!!.list.adapter = rankingAdapter

        // The "selected" argument picks the start category by label, ignoring case: "anime"
        // matches a label "Anime". A missing argument or no match gives -1, and the selection
        // falls back to index 0.
        val selectedLabel = requireArguments().getString("selected")
        val selectedIndex = selectedLabel?.let { lbl ->
            categories.indexOfFirst { it.label.equals(lbl, ignoreCase = true) }
        } ?: -1
        val adapter = categoryAdapter.value
        adapter.selectedIndex = if (selectedIndex >= 0) selectedIndex else 0
        adapter.notifyDataSetChanged()
        // With an empty category list this indexing throws IndexOutOfBoundsException, because
        // index 0 is used even then.
        binding!!.categoryTitle.text = categories[adapter.selectedIndex].label
        loadCategory(categories[adapter.selectedIndex])
    }

    /**
     * When RowRanking.load returns true the request is handled there and nothing below runs;
     * otherwise the title, retry click and a fresh job are set for this category.
     */
    fun loadCategory(category: RankCategory) {
        if (RowRanking.load(this, category)) return
        binding!!.categoryTitle.text = category.label

        // Each call replaces the listener, so tapping the empty view reloads whichever category
        // was requested last.
        binding!!.empty.setOnClickListener {
            loadCategory(category)
        }

        loadJob?.cancel(null)
        // The new job runs a LoadTask bound to this fragment and the category; its handle is
        // stored so the next call or onDestroyView can cancel it.
        loadJob = viewLifecycleOwner.lifecycleScope.launch { LoadTask(this@RankingFragment, category).run() }
    }

    // Inflates fragment_ranking and binds its views; a missing required view is reported by its resource name.
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ranking, group, false)
        // missingId is advanced before each lookup, so a null result reports that view: if
        // categoryTitle is absent, the exception names R.id.categoryTitle.
        var missingId = R.id.back
        val back = ViewBindings.findChildViewById<ImageView>(view, R.id.back)
        if (back != null) {
            missingId = R.id.categories
            val categoryList = ViewBindings.findChildViewById<RecyclerView>(view, R.id.categories)
            if (categoryList != null) {
                missingId = R.id.categoryTitle
                val categoryTitle = ViewBindings.findChildViewById<TextView>(view, R.id.categoryTitle)
                if (categoryTitle != null) {
                    missingId = R.id.empty
                    val empty = ViewBindings.findChildViewById<LinearLayout>(view, R.id.empty)
                    if (empty != null) {
                        missingId = R.id.emptyText
                        val emptyText = ViewBindings.findChildViewById<TextView>(view, R.id.emptyText)
                        if (emptyText != null) {
                            missingId = R.id.list
                            val list = ViewBindings.findChildViewById<RecyclerView>(view, R.id.list)
                            if (list != null) {
                                missingId = R.id.topBar
                                val topBar = ViewBindings.findChildViewById<FrameLayout>(view, R.id.topBar)
                                if (topBar != null) {
                                    // A root that is not a LinearLayout fails here with
                                    // ClassCastException instead of the missing-view error.
                                    val root = view as LinearLayout
                                    binding = FragmentRankingBinding(
                                        root, back, categoryList, categoryTitle, empty, emptyText, list, topBar
                                    )
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName yields the full "package:type/entry" form, e.g. ending in
        // "id/emptyText".
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
