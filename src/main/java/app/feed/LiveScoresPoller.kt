/*
 * Holds home-feed helpers: fetching a banner page, cycling header titles, and silently reloading a
 * tab into view-model state.
 */
package app.feed

import android.util.Log
import android.widget.TextView
import app.home.FeedUiState
import app.home.TabContentViewModel
import com.nortano.app.ui.home.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object LiveScoresPoller {
    suspend fun fetchBanners(m: FeedRepository, tabId: Int) =
        m.loadSubjectItems(tabId, "POPULAR", 5)

    /**
     * Loops until the coroutine is cancelled, showing the next default title every 3200 ms. It
     * throws if binding is null.
     */
    suspend fun animateTitles(q: HomeFragment) {
        var i = 0
        while (true) {
            val binding = q.binding!!
            val titles = HomeFragment.defaultTabTitles
            (binding.title as TextView).setText(titles[i % titles.size])
            delay(3200)
            i++
        }
    }

    suspend fun quietRefresh(state: TabContentViewModel, tabId: Int) {
        val loadState = state.state
        // loadTabData runs on the IO dispatcher, and the result is used back on the caller's
        // context.
        val loadTab =
            withContext(Dispatchers.IO) { FeedTabLoader.loadTabData(state.repository, tabId) }
        val sections = loadTab.sections
        val fromServer = loadTab.fromServer
        Log.i("LiveScores", "quiet refresh tab=${tabId} sections=${sections.size} server=${fromServer}")
        // State changes only when data came from the server or is non-empty.
        if (fromServer || sections.isNotEmpty()) {
            val value = loadState.value as FeedUiState?
            // It also needs an existing state that is not loading, so a load already in progress
            // is never overwritten.
            if (value != null && !value.loading)
                loadState.value = FeedUiState(
                    sections = sections,
                    loading = false,
                    fromServer = fromServer,
                )
        }
    }
}
