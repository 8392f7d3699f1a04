/*
 * Search screen. Until the user types it shows the hot-search cards (top 5 per section) with their
 * tabs; while typing, titles of the loaded catalogue that contain the text; on submit, up to 20
 * server results (local title matches when the server finds none) filtered by the result tabs,
 * with a skeleton while loading, an empty state, and an error that retries on tap.
 */
package com.nortano.app.ui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.downloads2.DispatchingCallback
import app.feed.FeedRepository
import app.feed.RowLoader
import app.home.ScrollListener
import app.search.ui.SearchActionClickListener
import app.search.ui.SearchCardAdapter
import app.search.ui.SearchChipClickListener
import app.search.ui.SearchEditorActionListener
import app.search.ui.SearchResultActionHandler
import app.search.ui.SearchResultAdapter
import app.search.ui.SectionSpec
import app.search.ui.SkeletonAdapter
import app.search.ui.SuggestionAdapter
import app.search.ui.SuggestionClickListener
import app.search.ui.loadSearchResults
import app.search.ui.loadSearchSections
import com.nortano.app.databinding.FragmentSearchBinding
import com.nortano.app.domain.model.MediaItem
import com.sellania.mobile.AdPlacements
import com.sellania.movies.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Search state lives on the fragment rather than the view. showingResults, the selected chip
 * indexes, the catalogue and the held results all survive view recreation, and onViewCreated
 * restores the right section from them. binding is null between onDestroyView and the next
 * onCreateView, so the coroutine bodies read it again before touching views.
 */
class SearchFragment : Fragment() {

    /**
     * Set in onCreateView and cleared only after super.onDestroyView. Code that runs after a
     * suspension must treat it as possibly null.
     */
    var binding: FragmentSearchBinding? = null
    val repository = FeedRepository()
    /**
     * Index of the hot chip that buildHotTabs draws as selected.
     */
    @JvmField var selectedHotIndex = 0
    /**
     * Index into resultTabs, and also the tab number passed to applyFilter, so the two orders must
     * match.
     */
    var selectedTabIndex = 0
    /**
     * True from submitSearch until the user edits the text. It decides whether onViewCreated shows
     * section 2 or section 0.
     */
    var showingResults = false
    /**
     * The catalogue that the text is matched against, by case-insensitive title substring. It
     * feeds the suggestions and is the fallback when the server returns an empty list.
     */
    var mediaItems: List<MediaItem> = emptyList()
    var results: List<MediaItem> = emptyList()
    // Query whose server results are held in results; null forces the next load to fetch.
    var lastQuery: String? = null
    /**
     * The running result fetch. It is cancelled by a new fetch and by any text change that leaves
     * results mode.
     */
    private var searchJob: Job? = null

    /**
     * Positions must line up with hotQueries, because fetchHotSections looks up hotQueries by the
     * index of each spec.
     */
    val hotItems = listOf(
        SectionSpec(R.string.search_hot_movies, R.drawable.ic_type_movie),
        SectionSpec(R.string.search_hot_series, R.drawable.ic_type_tv),
        SectionSpec(R.string.search_hot_new, R.drawable.ic_type_movie)
    )
    // Subject type and sort behind each hot section, in hotItems order.
    private val hotQueries = listOf(1 to "POPULAR", 2 to "POPULAR", 1 to "NEWEST")
    /**
     * Order 0 all, 1 films, 2 series is the order applyFilter expects.
     */
    private val resultTabs = listOf(R.string.search_tab_all, R.string.search_tab_movies, R.string.search_tab_series)

    val hotTabsAdapter = SearchCardAdapter()
    val resultsAdapter = SearchResultAdapter(SearchResultActionHandler(this, 1), SearchResultActionHandler(this, 2))
    private val suggestionAdapter = SuggestionAdapter(SearchResultActionHandler(this, 0))
    private val skeletonAdapter = SkeletonAdapter()
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    val speechLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), DispatchingCallback<ActivityResult>(this, 14)
    )

    init {
        // The hot tabs are one chip per card, so they are rebuilt whenever the cards change.
        hotTabsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = buildHotTabs()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentSearchBinding.inflate(inflater, container)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding!!
        // Pushes the content below the status bar. The insets are returned unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
            insets
        }
        b.back.setOnClickListener(SearchActionClickListener(this, 0))
        b.voiceButton.setOnClickListener(SearchActionClickListener(this, 1))
        b.searchButton.setOnClickListener(SearchActionClickListener(this, 2))
        b.clearButton.setOnClickListener(SearchActionClickListener(this, 3))
        b.searchInput.setOnEditorActionListener(SearchEditorActionListener(this))
        b.searchInput.doAfterTextChanged { onQueryChanged(it?.toString().orEmpty()) }
        b.hotList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        b.hotList.adapter = hotTabsAdapter
        b.hotList.addOnScrollListener(ScrollListener(this, 1))
        b.suggestionList.layoutManager = LinearLayoutManager(requireContext())
        b.suggestionList.adapter = suggestionAdapter
        b.skeletonList.layoutManager = LinearLayoutManager(requireContext())
        b.skeletonList.adapter = skeletonAdapter
        b.resultsList.layoutManager = LinearLayoutManager(requireContext())
        b.resultsList.adapter = resultsAdapter
        AdPlacements.search(b.root)
        buildHotTabs()
        buildResultTabs()
        // The adapters outlive the view, so cards loaded on an earlier view are reused. The
        // sections are fetched only when none are held.
        val hasCards = hotTabsAdapter.items.isNotEmpty()
        b.hotTabs.visibility = if (hasCards) View.VISIBLE else View.GONE
        b.hotList.visibility = if (hasCards) View.VISIBLE else View.GONE
        showSection(if (showingResults) 2 else 0)
        if (!hasCards) viewLifecycleOwner.lifecycleScope.launch { loadSearchSections() }
        // Both launches use the view lifecycle scope, so they are cancelled when this view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { loadSearchResults() }
    }

    override fun onDestroyView() {
        // The adapters are fragment fields. Detaching them stops each one from observing, and so
        // keeping alive, the destroyed RecyclerView.
        binding!!.hotList.adapter = null
        binding!!.suggestionList.adapter = null
        binding!!.skeletonList.adapter = null
        binding!!.resultsList.adapter = null
        super.onDestroyView()
        binding = null
    }

    // Typing leaves results mode: blank text shows the hot cards, other text the suggestions.
    // The text put back by view-state restore, equal to the shown query, changes nothing.
    private fun onQueryChanged(text: String) {
        val b = binding ?: return
        b.clearButton.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        if (showingResults && text.trim() == lastQuery) return
        showingResults = false
        // Without this cancel, a fetch still in flight could replace the suggestions with results
        // once it finished.
        searchJob?.cancel()
        if (text.isBlank()) showSection(0) else showSuggestions(text)
    }

    // 0 hot cards, 1 suggestions, 2 results.
    private fun showSection(section: Int) {
        val b = binding!!
        b.hotSection.visibility = if (section == 0) View.VISIBLE else View.GONE
        b.suggestionList.visibility = if (section == 1) View.VISIBLE else View.GONE
        b.resultsSection.visibility = if (section == 2) View.VISIBLE else View.GONE
    }

    fun showSuggestions(text: String) {
        val query = text.trim()
        // Typing "bat" matches "Batman" and "Combat", in catalogue order, capped at 10.
        suggestionAdapter.submitList(mediaItems.filter { it.title.contains(query, ignoreCase = true) }.take(10))
        showSection(1)
    }

    fun submitSearch(query: String) {
        val q = query.trim()
        val b = binding ?: return
        // A blank submit does nothing and the current section stays.
        if (q.isEmpty()) return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(b.searchInput.windowToken, 0)
        b.searchInput.clearFocus()
        showingResults = true
        // Clearing lastQuery forces loadTabResults to fetch, so submitting the same query again
        // refreshes the results.
        lastQuery = null
        showSection(2)
        loadTabResults(q)
    }

    // Reuses the held results when the query is the one they belong to; otherwise fetches anew.
    fun loadTabResults(query: String) {
        val q = query.trim()
        val b = binding ?: return
        b.errorView.visibility = View.GONE
        // When the query is already held, for example on a tab change, only the filter is
        // reapplied and no request is made.
        if (q == lastQuery) {
            showResults(q)
            return
        }
        searchJob?.cancel()
        b.resultsList.visibility = View.GONE
        b.emptyText.visibility = View.GONE
        // Eight placeholder rows stand in for the results while the request runs.
        skeletonAdapter.count = 8
        skeletonAdapter.notifyDataSetChanged()
        b.skeletonList.visibility = View.VISIBLE
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            // The value from RowLoader is cast. Null means the request failed, while an empty list
            // means the server found nothing.
            @Suppress("UNCHECKED_CAST")
            val found = withContext(Dispatchers.IO) { RowLoader(20, q).run() } as List<MediaItem>?
            val v = binding ?: return@launch
            // Results for a query the user has since changed are dropped.
            if (v.searchInput.text.toString().trim() != q) return@launch
            hideLoading()
            // On failure the old results are cleared from the list. lastQuery keeps its previous
            // value, so a retry for this query fetches again.
            if (found == null) {
                resultsAdapter.submitList(emptyList())
                v.resultsList.visibility = View.GONE
                v.errorView.visibility = View.VISIBLE
                v.errorText.setText(R.string.search_error)
                v.errorView.setOnClickListener(SuggestionClickListener(this@SearchFragment, q, 1))
                return@launch
            }
            // Set only after a successful load. A later call with the same query then takes the
            // reuse path above.
            lastQuery = q
            // If the server returns [] for "bat", the held results become the catalogue titles
            // containing "bat", and tab filtering still applies to them.
            results = found.ifEmpty { mediaItems.filter { it.title.contains(q, ignoreCase = true) } }
            showResults(q)
        }
    }

    private fun showResults(query: String) {
        // Held results typed Movie, TV and Movie show all three on tab 0, two on tab 1 and one on
        // tab 2.
        val shown = applyFilter(results, selectedTabIndex)
        binding!!.resultsList.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE
        resultsAdapter.submitList(shown)
        updateEmptyState(query, shown.isEmpty())
    }

    fun hideLoading() {
        skeletonAdapter.count = 0
        skeletonAdapter.notifyDataSetChanged()
        binding!!.skeletonList.visibility = View.GONE
    }

    fun updateEmptyState(query: String, empty: Boolean) {
        val text = binding!!.emptyText
        text.visibility = if (empty) View.VISIBLE else View.GONE
        // The text is filled even while hidden, so it always names the current query.
        text.text = getString(R.string.search_empty, query)
    }

    fun buildHotTabs() {
        val tabs = binding?.hotTabs ?: return
        tabs.removeAllViews()
        // Every card gets a fresh chip carrying its own index. Only the one equal to
        // selectedHotIndex is styled as selected.
        hotTabsAdapter.items.forEachIndexed { i, card ->
            tabs.addView(chip(card.title, card.icon, i == selectedHotIndex, SearchChipClickListener(this, i, 0)))
        }
    }

    fun buildResultTabs() {
        val tabs = binding?.resultTabs ?: return
        tabs.removeAllViews()
        resultTabs.forEachIndexed { i, title ->
            tabs.addView(chip(getString(title), 0, i == selectedTabIndex, SearchChipClickListener(this, i, 1)))
        }
    }

    private fun chip(text: String, icon: Int, selected: Boolean, click: View.OnClickListener): TextView {
        // Twelve density-independent pixels. At density 2.0 this gives 24 px side padding, 12 px
        // vertical padding and margin, and 8 px icon gap.
        val pad = (resources.displayMetrics.density * 12).toInt()
        return TextView(requireContext()).apply {
            this.text = text
            setTextColor(resources.getColor(if (selected) R.color.text_primary else R.color.text_secondary, null))
            setBackgroundResource(if (selected) R.drawable.bg_downloads_chip_selected else R.drawable.bg_search_pill)
            // The result tabs pass icon 0, which sets no drawable.
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = pad / 3
            setPadding(pad, pad / 2, pad, pad / 2)
            // -2 is WRAP_CONTENT for both width and height.
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = pad / 2 }
            setOnClickListener(click)
        }
    }

    /**
     * The three requests run at once, and awaitAll returns them in hotItems order. Inside
     * coroutineScope, if one request throws, the others are cancelled and the exception propagates
     * to the caller.
     */
    suspend fun fetchHotSections(): List<Pair<SectionSpec, List<MediaItem>>> = coroutineScope {
        hotItems.mapIndexed { i, spec ->
            async { spec to repository.fetchFilteredMedia(hotQueries[i].first, hotQueries[i].second, 5) }
        }.awaitAll()
    }

    companion object {
        // Result tabs: 0 all, 1 films, 2 series.
        @JvmStatic
        fun applyFilter(list: List<MediaItem>, tab: Int): List<MediaItem> = when (tab) {
            1 -> list.filter { it.type.equals("Movie", ignoreCase = true) }
            2 -> list.filter { it.type.equals("TV", ignoreCase = true) }
            else -> list
        }
    }
}
