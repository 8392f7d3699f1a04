/*
 * Shows a ranked list beside a column of categories, with the selected category's label as a
 * title. z inflates the layout and fills binding. L then sets insets, the back click and both
 * lists, picks the start category from the "selected" argument and calls loadCategory, which keeps
 * at most one load job. binding is non-null only between z and B, so every binding!! access
 * assumes that order, and B cancels the job, detaches both adapters and drops the binding.
 */
package com.nortano.app.ui.list

import app.dispatch.e_2
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.w0_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.m_2
import com.sellania.mobile.RowRanking
import com.sellania.movies.tv.R
import app.feed.FeedRepository
import p2.z_2
import app.ranking.RankCategory
import app.ranking.RankCategoryAdapter
import app.ranking.RankingAdapter
import app.ranking.RankingCallbacks
import ranking.RankingInitializer
import rankingbinding.FragmentRankingBinding
import tasks.LoadTask
import u1.h0_2
import uf.b2_2
import uf.e0_2
import windowinsets.InsetsCallback

class RankingFragment : z_2() {

    /**
     * Set at the end of z and cleared in B; reading it through binding!! outside that window
     * throws NullPointerException.
     */
    private var binding: FragmentRankingBinding? = null
    private val feedRepo = FeedRepository()
    private var loadJob: b2_2? = null

    private val firstLazyValue = lazy(RankingInitializer(this, 0))
    private val secondLazyValue = lazy(RankingInitializer(this, 1))
    private val thirdLazyValue = lazy(RankingInitializer(this, 2))
    private val fourthLazyValue = lazy(RankingInitializer(this, 3))
    private val fifthLazyValue = lazy(RankingInitializer(this, 4))
    private val fallbackCategories = lazy(RankingInitializer(this, 5))

    private val defaultCategories = listOf(
        RankCategory("Popular", "POPULAR", 12, null),
        RankCategory("TOP100", "POPULAR", 12, null),
        RankCategory("Anime", "POPULAR", 8, "ANIME"),
        RankCategory("K-Drama", "POPULAR", 8, "K-DRAMA"),
        RankCategory("Black Drama", "POPULAR", 8, "BLACK_DRAMA"),
        RankCategory("SA Drama", "POPULAR", 8, "SA_DRAMA"),
        RankCategory("C-Drama", "POPULAR", 8, "C_DRAMA"),
        RankCategory("Thai-Drama", "POPULAR", 8, "THAI_DRAMA"),
        RankCategory("New", "NEWEST", 12, null),
        RankCategory("Returnings", "POPULAR", 12, null),
        RankCategory("Action", "POPULAR", 8, "ACTION"),
        RankCategory("Fantay", "POPULAR", 8, "FANTASY"),
        RankCategory("Sci-Fi", "POPULAR", 8, "SCI_FI"),
        RankCategory("Superhero", "POPULAR", 8, "SUPERHERO")
    )

    /**
     * Built once per instance and reattached each time L runs, since B only detaches it from the
     * list.
     */
    private val rankingAdapter = RankingAdapter(RankingCallbacks(this, 1), RankingCallbacks(this, 2))

    private val categoryAdapter = lazy(RankingInitializer(this, 6))

    // Categories supplied by RowRanking win over the built-in fallback list.
    private val categories: List<*>
        get() = RowRanking.categories(this) ?: fallbackCategories.value as List<*>

    /**
     * The pending load is cancelled first, then both adapters are detached while binding is still
     * set, and binding is nulled last, so none of the binding!! reads here can fail.
     */
    override fun B() {
        loadJob?.cancel(null)
        binding!!.list.adapter = null
        binding!!.categories.adapter = null
        w0 = true
        binding = null
    }

    override fun L(view: View, bundle: Bundle?) {
        h0_2.u(binding!!.root, InsetsCallback(this, 6))
        binding!!.back.setOnClickListener(m_2(this, 13))

        binding!!.categories.layoutManager = LinearLayoutManager(this.R(), LinearLayoutManager.VERTICAL, false)
        binding!!.categories.adapter = categoryAdapter.value as RankCategoryAdapter
        // The column is shown only with two or more categories; with one or none it is GONE.
        binding!!.categories.visibility = if (categories.size > 1) View.VISIBLE else View.GONE

        binding!!.list.layoutManager = LinearLayoutManager(this.R())
        binding!!.list.adapter = rankingAdapter

        // The "selected" argument picks the start category by label, ignoring case: "anime"
        // matches a label "Anime". A missing argument or no match gives -1, and the selection
        // falls back to index 0.
        val selectedLabel = Q().getString("selected")
        val selectedIndex = selectedLabel?.let { lbl ->
            categories.indexOfFirst { (it as RankCategory).label.equals(lbl, ignoreCase = true) }
        } ?: -1
        val adapter = categoryAdapter.value as RankCategoryAdapter
        adapter.selectedIndex = if (selectedIndex >= 0) selectedIndex else 0
        adapter.d()
        // With an empty category list this indexing throws IndexOutOfBoundsException, because
        // index 0 is used even then.
        binding!!.categoryTitle.text = (categories[adapter.selectedIndex] as RankCategory).label
        loadCategory(categories[adapter.selectedIndex] as RankCategory)
    }

    /**
     * When RowRanking.load returns true the request is handled there and nothing below runs;
     * otherwise the title, retry click and a fresh job are set for this category.
     */
    private fun loadCategory(category: RankCategory) {
        if (RowRanking.load(this, category)) return
        binding!!.categoryTitle.text = category.label

        // Each call replaces the listener, so tapping the empty view reloads whichever category
        // was requested last.
        binding!!.empty.setOnClickListener {
            loadCategory(category)
        }

        loadJob?.cancel(null)
        // The new job runs a LoadTask bound to this fragment and the category; its handle is
        // stored so the next call or B can cancel it.
        loadJob = e0_2.w(w0_2.f(p()), null, LoadTask(this, category, null, 11), 3)
    }

    // Inflates fragment_ranking and binds its views; a missing required view is reported by its resource name.
    override fun z(inflater: LayoutInflater, group: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_ranking, group, false)
        // missingId is advanced before each lookup, so a null result reports that view: if
        // categoryTitle is absent, the exception names R.id.categoryTitle.
        var missingId = R.id.back
        val back = e_2.y<ImageView>(view, R.id.back)
        if (back != null) {
            missingId = R.id.categories
            val categoryList = e_2.y<RecyclerView>(view, R.id.categories)
            if (categoryList != null) {
                missingId = R.id.categoryTitle
                val categoryTitle = e_2.y<TextView>(view, R.id.categoryTitle)
                if (categoryTitle != null) {
                    missingId = R.id.empty
                    val empty = e_2.y<LinearLayout>(view, R.id.empty)
                    if (empty != null) {
                        missingId = R.id.emptyText
                        val emptyText = e_2.y<TextView>(view, R.id.emptyText)
                        if (emptyText != null) {
                            missingId = R.id.list
                            val list = e_2.y<RecyclerView>(view, R.id.list)
                            if (list != null) {
                                missingId = R.id.topBar
                                val topBar = e_2.y<FrameLayout>(view, R.id.topBar)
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
