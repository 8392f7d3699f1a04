package feed

import android.view.View
import com.nortano.app.ui.detail.DetailFragment

/** Loads titles like the current one (same type, RECOMMEND list) into the detail screen's grid. */
class ResourceSyncCoroutine(val fragment: DetailFragment) {
    suspend fun run() {
        val item = fragment.mediaItem
        val kind = if (item.type.equals("TV", true)) 2 else 1
        val similar = runCatching { fragment.sourceRegistry.fetchFilteredMedia(kind, "RECOMMEND", 18) }
            .getOrDefault(emptyList()).filter { it.id != item.id }
        val binding = fragment.binding ?: return
        fragment.similarAdapter.submitList(similar)
        val shown = if (similar.isEmpty()) View.GONE else View.VISIBLE
        binding.forYouHeader.visibility = shown
        binding.forYouDivider.visibility = shown
    }
}
