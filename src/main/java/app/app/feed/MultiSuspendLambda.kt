/*
 * Runs one of several suspend bodies chosen by an integer case index. Each body reads its inputs
 * from three untyped argument slots, and some also use the receiver passed to invoke. The cases
 * load watchlist rows, fill a detail screen's similar list, load episodes and search results, and
 * decode thumbnails. No state is shared between cases, and each
 * casts the slots to the types it expects, so the constructor arguments must match the chosen case
 * or a ClassCastException is thrown.
 */
package app.feed

import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.data.local.ThumbnailCache
import com.nortano.app.data.local.ThumbnailDecodeTask
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.detail.DetailFragment
import com.nortano.app.ui.search.SearchFragment
import com.sellania.movies.tv.R
import episodes.EpisodeItem
import episodes.EpisodeSheetFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import searchitems.SearchCategory
import searchitems.SearchClickListener
import searchitems.SearchFilter
import sorting.SeasonMapper
import thumbnails.ThumbViewHolder
import watchlist.WatchlistAction

/**
 * The case index is fixed for the object's lifetime, and the argument slots are only read by
 * invoke, never reassigned.
 */
class MultiSuspendLambda(
    private val caseIndex: Int,
    private var firstArg: Any?,
    private var secondArg: Any?,
    private var thirdArg: Any?
) {

    suspend fun invoke(receiver: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val action = secondArg as WatchlistAction
                val spec = thirdArg as RowSpec
                // Any failure in fetch, including a result that is not a List, yields an empty
                // list, so this case always returns a list.
                runCatching { action.fetch(spec) as List<*> }.getOrElse { emptyList<Any?>() }
            }
            1 -> {
                val df = thirdArg as DetailFragment
                // A type of TV in any letter case requests kind 2 and every other type requests
                // kind 1, so "tv" gives 2 and "movie" gives 1.
                val mediaKind = if (df.mediaItem.type.equals("TV", ignoreCase = true)) 2 else 1
                val related = runCatching {
                    // Up to 18 recommendations are requested and the current item is removed. If
                    // 18 come back including the current item, 17 remain.
                    val r = df.sourceRegistry.fetchFilteredMedia(mediaKind, "RECOMMEND", 18)
                    r.filter { it.id != df.mediaItem.id }
                }.getOrElse { emptyList() }
                // At most 12 are kept, so the 17 from the example above become 12 rows.
                val filtered = related.take(12)
                // An empty result hides the label, list and spacer together. A non-empty result
                // only goes to the adapter and leaves their visibility unchanged.
                if (filtered.isEmpty()) {
                    df.binding!!.forYouHeader.visibility = android.view.View.GONE
                    df.binding!!.grid.visibility = android.view.View.GONE
                    df.binding!!.forYouDivider.visibility = android.view.View.GONE
                } else {
                    df.similarAdapter.submitList(filtered)
                }
                Unit
            }
            5 -> {
                val sheet = thirdArg as EpisodeSheetFragment
                val episodes = sheet.episodes
                val repository = sheet.repository
                // A missing subject_id is looked up as an empty string. If the subject has no
                // detail path, sheet.dismiss() runs and nothing else is loaded.
                val subject = repository.getSubject(sheet.requireArguments().getString("subject_id") ?: "")
                val detailPath = subject?.detailPath
                if (detailPath == null) {
                    sheet.dismiss()
                    return Unit
                }
                // Seasons are fetched once per sheet and reused on later runs. The season row is
                // hidden when there is at most one season.
                if (sheet.seasons.isEmpty()) {
                    sheet.seasons = repository.getSeasons(sheet.requireArguments().getString("subject_id") ?: "")
                    (sheet.binding!!.c as LinearLayout).visibility =
                        if (sheet.seasons.size <= 1) android.view.View.GONE else android.view.View.VISIBLE
                }
                (sheet.binding!!.d as TextView).text = sheet.getString(R.string.detail_season, sheet.selectedSeason)
                // The range's first and second values bound the episodes requested for the
                // selected season.
                val range = repository.episodeRange(sheet.selectedSeason, sheet.seasons)
                val loaded = repository.getEpisodes(detailPath, range.first, range.second)
                // When sheet.isAdded is false, every view update below is skipped, even though the
                // episodes were already fetched.
                if (sheet.isAdded) {
                    val parsed = ArrayList<EpisodeItem>()
                    for (entry in loaded as List<EpisodeEntry>) {
                        // Season and episode numbers are parsed from the entry title
                        val match = EpisodeSheetFragment.episodePattern.find(entry.title ?: "")
                        if (match != null) {
                            // Group 1 is read as the season and group 2 as the episode. Entries
                            // whose numbers don't parse are dropped, and so are entries from
                            // another season, such as a season 2 title while season 1 is selected.
                            val season = match.groupValues[1].toIntOrNull()
                            if (season != null) {
                                val episode = match.groupValues[2].toIntOrNull()
                                if (episode != null && season == sheet.selectedSeason) {
                                    parsed.add(EpisodeItem(season, episode, entry.url))
                                }
                            }
                        }
                    }
                    val sorted = parsed.sortedWith(SeasonMapper(19))
                    // The episodes list is cleared and refilled with the sorted items, so it
                    // always matches what the adapter shows.
                    episodes.clear()
                    episodes.addAll(sorted)
                    val adapter = sheet.adapter
                    val currentSeason = sheet.currentSeason
                    val currentEpisode = sheet.currentEpisode
                    adapter.items = sorted
                    adapter.currentSeason = currentSeason
                    adapter.currentEpisode = currentEpisode
                    adapter.notifyDataSetChanged()
                    // Items match on episode number alone, because every item already has the
                    // selected season. The list scrolls only when that episode is not already
                    // first.
                    val current = sorted.firstOrNull { it.episode == sheet.currentEpisode }
                    if (current != null) {
                        val index = sorted.indexOf(current)
                        if (index > 0) {
                            (sheet.binding!!.b as RecyclerView).scrollToPosition(index)
                        }
                    }
                }
                Unit
            }
            6 -> {
                val category = secondArg as SearchCategory
                val repository = (thirdArg as SearchFragment).repository
                // The repository task runs on the IO dispatcher. The category is paired with its
                // result so the caller can tell which category the result belongs to.
                val result = withContext(Dispatchers.IO) { RepositoryTask(repository, category.id).run() }
                Pair(category, result)
            }
            7 -> {
                val query = secondArg as String
                val frag = firstArg as SearchFragment
                val adapter = frag.resultsAdapter
                // A null result selects the error branch below. Any non-null result must be a
                // list, or the cast fails.
                val found = withContext(Dispatchers.IO) { RowLoader(20, query).run() } as List<MediaItem>?
                if (frag.isAdded) {
                    // Results for a query the user has since changed are dropped
                    if ((frag.binding!!.searchInput as EditText).text.toString().trim() == query) {
                        // On error the adapter is emptied and the results list hidden. The error
                        // view is shown with a click listener built from this same query.
                        if (found == null) {
                            frag.hideLoading()
                            adapter.submitList(emptyList<MediaItem>())
                            frag.hideLoading()
                            (frag.binding!!.resultsList as RecyclerView).visibility = android.view.View.GONE
                            frag.binding!!.errorView.visibility = android.view.View.VISIBLE
                            frag.binding!!.errorText.setText(R.string.search_error)
                            frag.binding!!.errorView.setOnClickListener(SearchClickListener(frag, query, 1))
                        } else {
                            // Local matches come from a case-insensitive title search over
                            // allItems, so "bat" matches "Batman". They are used only when the
                            // remote result is empty.
                            val matching = (frag.allItems ?: emptyList()).filter {
                                it.title.contains(query, ignoreCase = true)
                            }
                            frag.lastQuery = query
                            val merged = if (found.isNotEmpty()) found else matching
                            frag.results = merged
                            // The filter is applied after merging, so results can be non-empty
                            // while shown is empty. In that case the list is hidden and the empty
                            // state is reported.
                            val shown = SearchFragment.applyFilter(merged, thirdArg as SearchFilter)
                            frag.hideLoading()
                            (frag.binding!!.resultsList as RecyclerView).visibility =
                                if (shown.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                            adapter.submitList(shown)
                            frag.updateEmptyState(query, shown.isEmpty())
                        }
                    }
                }
                Unit
            }
            8 -> {
                val views = (secondArg as ThumbViewHolder).binding
                val context = (views.container as LinearLayout).context
                val uri = thirdArg as Uri
                // Thumbnails are cached under the uri and their target size
                val key = "$uri@240"
                // A cache hit skips decoding entirely, while a miss decodes on the IO dispatcher
                // under the same key.
                val bitmap = (ThumbnailCache.cache.get(key)
                    ?: withContext(Dispatchers.IO) { ThumbnailDecodeTask(key, context, uri).run() }) as Bitmap?
                if ((views.image as ImageView).tag == firstArg && bitmap != null) {
                    (views.image as ImageView).setImageBitmap(bitmap)
                }
                Unit
            }
            // Cases 2, 3, 4, 9, 10 and the rest were library bodies (Firebase Sessions, WorkManager,
            // AdServices, Unity Ads, kotlinx flow operators); the libraries run them themselves.
            else -> Unit
        }
    }
}
