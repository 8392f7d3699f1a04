/*
 * One function object serves FeedFragment as both its state observer and its click callback. With
 * kind 0 it draws a FeedUiState into the fragment's binding and adapter. With any other kind, only
 * the clicked value's runtime type picks the action: navigation, a dialog or a player launch.
 */
package app.home

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.dispatch.TaskRunnable
import com.google.gson.Gson
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportPost
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.RowRanking
import com.sellania.movies.tv.R
import kotlinx.coroutines.launch
import sport.SportMatchDialog

/**
 * FeedFragment callbacks by [kind]: 0 observes [FeedUiState] and posts its image preload; 1 banner,
 * 2 category, 3 poster shelf (item or see-all), 4 sport (a match opens its dialog, a post plays its
 * video), 5 media card clicks.
 */
class HomeActionHandler(val fragment: FeedFragment, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Kind 0 takes every value as a FeedUiState. Other kinds fall through to the type switch,
        // where an unmatched value does nothing.
        if (kind == 0) return render(value as FeedUiState)
        val nav = fragment.findNavController()
        when (value) {
            is MediaItem -> nav.navigate(R.id.detail, Bundle().apply { putSerializable("media", value) })
            is Category -> nav.navigate(R.id.ranking, Bundle().apply {
                putInt("type", value.type); putString("title", value.name); putString("genre", value.genre)
                putString("country", value.country); putString("sort", value.sort)
            })
            is HomeSection.PosterRow -> nav.navigate(R.id.ranking, Bundle().apply {
                putString("title", value.title); putString("selected", value.title); RowRanking.remember(this, value)
            })
            is SportMatch -> SportMatchDialog().apply {
                arguments = Bundle().apply { putString(SportMatchDialog.ARG_MATCH, Gson().toJson(value)) }
            }.show(fragment.childFragmentManager, SportMatchDialog.ARG_MATCH)
            is SportPost -> fragment.viewLifecycleOwner.lifecycleScope.launch {
                // This runs in the view's lifecycle scope, so leaving the view cancels the fetch.
                // A null URL leaves the tap without effect.
                val url = fragment.feedViewModel.value.repository.fetchPostVideo(value.id) ?: return@launch
                fragment.startActivity(PlayerActivity.buildIntent(fragment.requireContext(), url, value.title, "", null))
            }
        }
    }

    /**
     * There is nothing to draw once the view binding is gone, so the method returns early.
     */
    private fun render(state: FeedUiState) {
        val binding = fragment._binding ?: return
        val empty = state.sections.isEmpty()
        (binding.refresh as SwipeRefreshLayout).isRefreshing = state.loading && !empty
        binding.loading.visibility = if (state.loading && empty) View.VISIBLE else View.GONE
        binding.error.visibility = if (state.error && empty) View.VISIBLE else View.GONE
        (binding.list as RecyclerView).visibility = if (empty) View.INVISIBLE else View.VISIBLE
        binding.retry.setOnClickListener { fragment.feedViewModel.value.loadTab(fragment.sourceId, true) }
        fragment.feedAdapter.submitList(state.sections)
        // It is posted rather than run inline, so the preload runs on a later main-loop turn after
        // this render returns.
        fragment.mainHandler.post(TaskRunnable(27, fragment, state))
    }
}
