/*
 * Runs one of three row jobs behind a single suspend run(). Each public constructor fixes kind and
 * packs its inputs into the shared argument, source and count slots, and run() casts them back by
 * kind. count means the page size for search, the episode for the sheet job and the tab type for
 * tab loading.
 */
package app.feed

import app.auth.ApiClient
import app.auth.HomeSectionMapper
import app.downloads.DownloadSheet
import app.home.FeedUiState
import app.home.TabContentViewModel
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Per-row load task. `kind` selects the work: 0 = keyword search, 1 = stream-link fetch for a
// download sheet, 2 = section load for a tab.
class RowLoader private constructor(
    private val kind: Int,
    private val argument: Any?,
    private var source: Any?,
    private var count: Int,
) {
    /**
     * The query lands in argument, the page number in source, and count becomes the search's
     * perPage size.
     */
    constructor(count: Int, query: String, page: Int = 1) : this(0, query, page, count)

    constructor(sheet: DownloadSheet, ep: Int, url: String) : this(1, url, sheet, ep)

    /**
     * The tab type rides in count, and data only decides whether cached sections are published
     * first.
     */
    constructor(data: ArrayList<*>, vm: TabContentViewModel, type: Int) : this(2, vm, data, type)

    /**
     * The casts hold only because each constructor pairs kind with matching slot types; any kind
     * other than 0 or 1 goes to tab loading.
     */
    suspend fun run(): Any? = when (kind) {
        0 -> searchRow(argument as String)
        1 -> updateSources(count, source as DownloadSheet, argument as String)
        else -> loadTabs(count, source as ArrayList<*>, argument as TabContentViewModel)
    }

    // Searches by keyword. A blank query gives an empty list; a failed request or parse gives null.
    private suspend fun searchRow(query: String): Any? {
        if (query.isBlank()) return emptyList<Any>()
        // A failing login check is swallowed so the search still runs.
        runCatching { ApiClient.ensureLoggedIn() }
        val params = JsonObject().apply { addProperty("keyword", query); addProperty("page", source as Int); addProperty("perPage", count) }
        // A missing search result returns null before any parsing.
        val r = RemoteCaller.execute { ApiClient.getApiService().search("", params) }.getOrNull() ?: return null
        return runCatching { HomeSectionMapper.parseSearchResults(r) }.getOrNull()
    }

    // Fetches stream links for the episode's page range (each bound capped at 12) and hands them to
    // the sheet while it is active and the result is not empty.
    private suspend fun updateSources(ep: Int, sheet: DownloadSheet, url: String): Any? {
        val selectorService = sheet.sourceSelector
        val windowSpec = FeedRepository.computePageRange(ep, sheet.fallbackSources)
        // Both bounds are capped independently, so a range of (15, 8) is fetched as (12, 8).
        val sources = selectorService.fetchStreamLinks(url, windowSpec.first.coerceAtMost(12), windowSpec.second.coerceAtMost(12))
        // Unit is returned whether or not the sheet was updated.
        if (sheet.isActive() && sources.isNotEmpty()) {
            sheet.sources = sources; sheet.updateEpisodesFromSources()
        }
        return Unit
    }

    // Without passed-in data, publishes the locally cached sections first (when there are any). Then
    // loads the tab on the IO dispatcher, publishes the final state and records the selected tab.
    private suspend fun loadTabs(type: Int, data: ArrayList<*>, vm: TabContentViewModel): Any? {
        val state = vm.mutableState
        if (data.isEmpty()) {
            val cached = withContext(Dispatchers.IO) { vm.fetchSection(type) }
            // Publishing cached sections before the network load lets the UI show content
            // meanwhile.
            if (cached.isNotEmpty()) state.value = FeedUiState(sections = cached, fromServer = false)
        }
        val merged = withContext(Dispatchers.IO) {
            FeedTabLoader.loadTabData(vm.repository, type)
        }
        state.value = FeedUiState(
            sections = merged.sections, loading = false,
            fromServer = merged.fromServer, error = merged.sections.isEmpty() && !merged.fromServer,
        )
        vm.selectedTab = type
        return Unit
    }
}
