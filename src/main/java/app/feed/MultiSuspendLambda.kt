/*
 * Runs one of several suspend bodies chosen by an integer case index. Each body reads its inputs
 * from three untyped argument slots, and some also use the receiver passed to invoke. The cases
 * load watchlist rows, fill a detail screen's similar list and bind the session lifecycle service.
 * Others forward a worker's foreground info, load episodes and search results, decode thumbnails,
 * send to a channel and run two flow-collection bodies. No state is shared between cases, and each
 * casts the slots to the types it expects, so the constructor arguments must match the chosen case
 * or a ClassCastException is thrown.
 */
package app.feed

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Messenger
import android.os.Process
import android.util.Log
import android.view.InputEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.CoroutineWorker
import com.google.firebase.sessions.SessionLifecycleService
import com.nortano.app.data.local.ThumbnailCache
import com.nortano.app.data.local.ThumbnailDecodeTask
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.detail.DetailFragment
import com.nortano.app.ui.search.SearchFragment
import com.unity3d.ads.core.data.datasource.VolumeSettingsChange
import com.sellania.movies.tv.R
import episodes.EpisodeItem
import episodes.EpisodeSheetFragment
import java.util.concurrent.LinkedBlockingDeque
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext
import searchitems.SearchCategory
import searchitems.SearchClickListener
import searchitems.SearchFilter
import sorting.SeasonMapper
import thumbnails.ThumbViewHolder
import watchlist.WatchlistAction
import xf.r0_2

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

    @OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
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
                val mediaKind = if (df.getMediaItem().type.equals("TV", ignoreCase = true)) 2 else 1
                val related = runCatching {
                    // Up to 18 recommendations are requested and the current item is removed. If
                    // 18 come back including the current item, 17 remain.
                    val r = df.repository.fetch(mediaKind, "RECOMMEND", 18)
                    r.filter { it.id != df.getMediaItem().id }
                }.getOrElse { emptyList() }
                // At most 12 are kept, so the 17 from the example above become 12 rows.
                val filtered = related.take(12)
                // An empty result hides the label, list and spacer together. A non-empty result
                // only goes to the adapter and leaves their visibility unchanged.
                if (filtered.isEmpty()) {
                    df.binding!!.similarLabel.visibility = android.view.View.GONE
                    df.binding!!.similarList.visibility = android.view.View.GONE
                    df.binding!!.similarSpacer.visibility = android.view.View.GONE
                } else {
                    df.similarAdapter.n(filtered)
                }
                Unit
            }
            2 -> {
                val sessions = firstArg as jc.l_2
                val settings = sessions.b
                val subscribers = kc.c_2.a_3.b() as Map<*, *>
                // Lifecycle events are only needed while a subscriber collects data
                if (subscribers.values.none { (it as gb.j).a.f() }) {
                    Log.d("FirebaseSessions", "No Sessions subscribers. Not listening to lifecycle events.")
                    return Unit
                }
                settings.b()
                // The first non-null value of the two sources wins, and when both are null
                // sessions count as enabled.
                val sessionsEnabled = settings.a_3.l() ?: settings.b.a() ?: true
                if (!sessionsEnabled) {
                    Log.d("FirebaseSessions", "Sessions SDK disabled. Not listening to lifecycle events.")
                } else {
                    val backgroundContext = secondArg as CoroutineContext
                    val client = r6.g_2()
                    client.a = backgroundContext
                    // The deque is bounded to 20 entries and is set on the client before the
                    // connection object is built from that client.
                    client.c = LinkedBlockingDeque<Any?>(20)
                    client.d = jc.l0_2(client, 0)
                    val binder = thirdArg as jc.n0_2
                    // The messenger wraps a handler made from the background context and travels
                    // in the intent under the ClientCallbackMessenger extra.
                    val messenger = Messenger(h.c_2(backgroundContext))
                    val connection = client.d as jc.l0_2
                    val firebaseApp = (binder as jc.o0_2).a
                    firebaseApp.a()
                    val applicationContext = firebaseApp.a.applicationContext
                    val intent = Intent(applicationContext, SessionLifecycleService::class.java)
                    Log.d("LifecycleServiceBinder", "Binding service to application.")
                    // The action carries this process's id, and setPackage keeps the intent inside
                    // the app's own package.
                    intent.action = Process.myPid().toString()
                    intent.putExtra("ClientCallbackMessenger", messenger)
                    intent.setPackage(applicationContext.packageName)
                    // A SecurityException from bindService counts as a failed bind instead of
                    // propagating.
                    val bound = try {
                        applicationContext.bindService(intent, connection, 65)
                    } catch (e: SecurityException) {
                        Log.w("LifecycleServiceBinder", "Failed to bind session lifecycle service to application.", e)
                        false
                    }
                    // After a failed bind the connection is still unbound, because Android may
                    // keep it registered even when bindService returns false. An
                    // IllegalArgumentException raised there is only logged.
                    if (!bound) {
                        try {
                            applicationContext.unbindService(connection)
                        } catch (e: IllegalArgumentException) {
                            Log.w("LifecycleServiceBinder", "Session lifecycle service binding failed.", e)
                        }
                        Log.i("LifecycleServiceBinder", "Session lifecycle service binding failed.")
                    }
                    // The client is stored whether or not binding succeeded. If the flag is set,
                    // it is cleared before client.v(1) runs, so that call happens once for each
                    // time the flag is set.
                    jc.p0_2.c = client
                    if (jc.p0_2.b) {
                        jc.p0_2.b = false
                        client.v(1)
                    }
                    // The listener is added only on the enabled path, since both early exits above
                    // skip it.
                    val app = sessions.a
                    val listener = g3.c_2(21)
                    app.a()
                    app.j_2.add(listener)
                }
                Unit
            }
            3 -> {
                val future = secondArg as k6.j
                val worker = thirdArg as CoroutineWorker
                // getForegroundInfo suspends, so the future receives the info only after it
                // returns. An exception from it propagates out of invoke instead.
                future.a.i(worker.getForegroundInfo())
                Unit
            }
            4 -> {
                val measurement = firstArg as m5.a_2
                measurement.a.c(secondArg as Uri, thirdArg as InputEvent)
                Unit
            }
            5 -> {
                val sheet = thirdArg as EpisodeSheetFragment
                val episodes = sheet.episodes
                val repository = sheet.repository
                // A missing subject_id is looked up as an empty string. If the subject has no
                // detail path, sheet.W() runs and nothing else is loaded.
                val subject = repository.getSubject(sheet.Q().getString("subject_id") ?: "")
                val detailPath = subject?.detailPath
                if (detailPath == null) {
                    sheet.W()
                    return Unit
                }
                // Seasons are fetched once per sheet and reused on later runs. The season row is
                // hidden when there is at most one season.
                if (sheet.seasons.isEmpty()) {
                    sheet.seasons = repository.getSeasons(sheet.Q().getString("subject_id") ?: "")
                    (sheet.binding!!.c as LinearLayout).visibility =
                        if (sheet.seasons.size <= 1) android.view.View.GONE else android.view.View.VISIBLE
                }
                (sheet.binding!!.d as TextView).text = sheet.o(R.string.detail_season, sheet.selectedSeason)
                // The range's first and second values bound the episodes requested for the
                // selected season.
                val range = repository.episodeRange(sheet.selectedSeason, sheet.seasons)
                val loaded = repository.getEpisodes(detailPath, range.first, range.second)
                // When sheet.s() is false, every view update below is skipped, even though the
                // episodes were already fetched.
                if (sheet.s()) {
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
                    adapter.d()
                    // Items match on episode number alone, because every item already has the
                    // selected season. The list scrolls only when that episode is not already
                    // first.
                    val current = sorted.firstOrNull { it.episode == sheet.currentEpisode }
                    if (current != null) {
                        val index = sorted.indexOf(current)
                        if (index > 0) {
                            (sheet.binding!!.b as RecyclerView).g0(index)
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
                val result = withContext(Dispatchers.IO, RepositoryTask(repository, category.id, null, 0))
                Pair(category, result)
            }
            7 -> {
                val query = secondArg as String
                val frag = firstArg as SearchFragment
                val adapter = frag.resultsAdapter
                // A null result selects the error branch below. Any non-null result must be a
                // list, or the cast fails.
                val found = withContext(Dispatchers.IO, QueryTask(20, null, query)) as List<MediaItem>?
                if (frag.s()) {
                    // Results for a query the user has since changed are dropped
                    if ((frag.binding!!.searchInput as EditText).text.toString().trim() == query) {
                        // On error the adapter is emptied and the results list hidden. The error
                        // view is shown with a click listener built from this same query.
                        if (found == null) {
                            frag.hideLoading()
                            adapter.n(emptyList<MediaItem>())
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
                            adapter.n(shown)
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
                    ?: withContext(Dispatchers.IO, ThumbnailDecodeTask(key, context, uri, null, 0))) as Bitmap?
                if ((views.image as ImageView).tag == firstArg && bitmap != null) {
                    (views.image as ImageView).setImageBitmap(bitmap)
                }
                Unit
            }
            9 -> {
                val channel = secondArg as SendChannel<VolumeSettingsChange>
                val change = thirdArg as VolumeSettingsChange
                // Exceptions from send are returned as a closed ChannelResult that carries the
                // cause, instead of being thrown to the caller.
                val sent = runCatching { channel.send(change) }
                if (sent.isFailure) {
                    ChannelResult.closed<Unit>(sent.exceptionOrNull())
                } else {
                    ChannelResult.success(Unit)
                }
            }
            10 -> {
                val collector = receiver as FlowCollector<Any?>
                val upstream = secondArg as Flow<Any?>
                // The wrapper built around the downstream collector is the identity the catch
                // below compares against.
                val wrapper = xf.y(thirdArg as kf.q_2, collector)
                try {
                    upstream.collect(wrapper)
                } catch (e: yf.a_2) {
                    // Only the abort raised by this collector ends collection quietly
                    if (e.a !== wrapper) {
                        throw e
                    }
                    // After a matching abort, ensureActive still throws if this coroutine was
                    // cancelled in the meantime, so a cancellation is not swallowed along with the
                    // abort.
                    coroutineContext.ensureActive()
                }
                Unit
            }
            else -> {
                val scope = receiver as CoroutineScope
                val collector = secondArg as FlowCollector<Any?>
                val flow = thirdArg as xf.d_2
                val producer: wf.s_2
                // Mode 1 uses a channel of capacity flow.b that suspends on overflow and starts
                // the producer with DEFAULT. Any other mode uses flow.c as the overflow policy and
                // starts ATOMIC, so the block runs even if cancellation arrives before it starts.
                when (flow.d) {
                    1 -> {
                        val block = g2.e_2(flow, null, 19)
                        val channel = Channel<Any?>(flow.b, BufferOverflow.SUSPEND)
                        // newCoroutineContext merges the scope's context with flow.a_3, and the
                        // producer is passed as both receiver and completion of the block.
                        producer = wf.s_2(scope.newCoroutineContext(flow.a_3), channel)
                        producer.U(CoroutineStart.DEFAULT, producer, block)
                    }
                    else -> {
                        // An optional channel falls back to a buffered one
                        val capacity = if (flow.b == -3) -2 else flow.b
                        val block = g2.e_2(flow, null, 19)
                        val channel = Channel<Any?>(capacity, flow.c)
                        producer = wf.s_2(scope.newCoroutineContext(flow.a_3), channel)
                        producer.U(CoroutineStart.ATOMIC, producer, block)
                    }
                }
                r0_2.i(collector, producer, true)
                Unit
            }
        }
    }
}
