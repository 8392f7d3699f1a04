/*
 * A single function object runs one of the callback bodies, picked by opId, against the bound
 * target and the argument p1. Every branch casts target and p1 to the types its body expects, so
 * pairing an opId with the wrong objects fails with ClassCastException at call time. Body 1 and the
 * fallback return a value, and the others act on target and return Unit. (Bodies 0 and 2 to 8 were
 * library callbacks, which the libraries keep.)
 */
package app.support

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.downloads.DownloadSheet
import app.downloads2.RewardsSheet
import app.home.PromoViewHolder
import app.playback.EpisodesSheet
import com.nortano.app.MainActivity
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.home.HomeFragment
import com.nortano.app.ui.me.MeFragment
import com.nortano.app.ui.player.PlayerActivity
import com.nortano.app.ui.transfer.TransferActivity
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import com.sellania.movies.tv.R
import detail.DetailArgsBuilder
import transfer2.TransferItem

// opId selects which callback body this instance runs.
class CallbackDispatcher(val target: Any?, val opId: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (opId) {
            1 -> {
                val mediaUri = target as Uri
                val meta = p1 as DownloadRecord
                // copy builds a new record, so the passed record keeps its old galleryUri and only
                // the result carries the Uri's string form.
                return meta.copy(galleryUri = mediaUri.toString())
            }
            9 -> {
                val mainActivity = target as MainActivity
                val tabId = p1 as Int
                mainActivity.selectTab(tabId)
            }
            10 -> {
                val response = target as ArrayList<String>
                val content = p1 as String
                response.add(content)
            }
            11 -> {
                val downloadSheet = target as DownloadSheet
                val episodeNo = p1 as Int
                // add returns false when the episode is already selected, so it is removed
                // instead; tapping episode 3 twice therefore leaves it unselected.
                if (!downloadSheet.selectedEpisodes.add(episodeNo)) {
                    downloadSheet.selectedEpisodes.remove(episodeNo)
                }
                val adapter = downloadSheet.episodeAdapter
                // toList and toSet give the adapter snapshots, so later changes to the sheet's own
                // collections do not reach the adapter until the next update.
                val items = downloadSheet.episodeItems.toList()
                val selected = downloadSheet.selectedEpisodes.toSet()
                adapter.items = items
                adapter.selection = selected
                adapter.notifyDataSetChanged()
                downloadSheet.updateSelectionUi()
            }
            12 -> {
                val rewardsSheet = target as RewardsSheet
                val rewarded = p1 as Boolean
                // When rewardsSheet.isAdded is false nothing happens, and the button is not
                // re-enabled.
                if (rewardsSheet.isAdded) {
                    (rewardsSheet.binding!!.watchAdButton as TextView).isEnabled = true
                    if (rewarded) {
                        CoinRewards.grantBonus("coin_gate")
                    } else {
                        Toast.makeText(rewardsSheet.requireContext(), R.string.rewards_ad_unavailable, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            13 -> {
                val context = target as Context
                val saved = p1 as Int
                // Any positive count shows the success message; zero or a negative count shows the
                // failure one.
                val message = if (saved > 0) R.string.save_to_done else R.string.save_to_failed
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            14 -> {
                val holder = target as PromoViewHolder
                val expanded = p1 as Boolean
                holder.setExpanded(expanded)
            }
            15 -> {
                val homeFragment = target as HomeFragment
                // For alpha in 0..1 the header background gets it scaled to 0..255 and the shade
                // gets the complement, so 0.5 gives 127 and 0.5. A null background is skipped.
                val alpha = p1 as Float
                (homeFragment.binding!!.header as LinearLayout).background?.alpha = (alpha * 255).toInt()
                (homeFragment.binding!!.topScrim as View).alpha = 1f - alpha
            }
            16 -> {
                val meFragment = target as MeFragment
                val entry = p1 as HistoryEntry
                // Rebuilds a MediaItem from the history entry so DetailArgsBuilder.argsFor can
                // produce the arguments sent with R.id.detail.
                val mi = MediaItem(
                    id = entry.subjectId,
                    title = entry.title,
                    type = entry.type,
                    year = entry.year,
                    posterUrl = entry.posterUrl,
                    genres = entry.genres
                )
                meFragment.findNavController().navigate(R.id.detail, DetailArgsBuilder.argsFor(mi), null)
            }
            17 -> {
                val eSheet = target as EpisodesSheet
                val ep = p1 as EpisodesSheet.EpisodeItem
                val res = Bundle()
                res.putInt("season", ep.season)
                res.putInt("episode", ep.episode)
                eSheet.setFragmentResult("episodes", res)
                eSheet.dismiss()
            }
            18 -> {
                val activity = target as PlayerActivity
                val index = p1 as Int
                activity.applyVolume(index)
            }
            19 -> {
                val activity = target as TransferActivity
                val item = p1 as TransferItem
                // This is the same add-or-remove toggle as body 11, keyed by item.key. The adapter
                // gets activity.items itself but only a snapshot of the selected ids.
                if (!activity.selectedIds.add(item.key)) {
                    activity.selectedIds.remove(item.key)
                }
                val adapter = activity.adapter
                adapter.items = activity.items
                adapter.selection = activity.selectedIds.toSet()
                adapter.notifyDataSetChanged()
            }
            else -> return if (p1 === target as AbstractCollection<*>) "(this Collection)" else p1.toString()
        }
        // Bodies without their own return end here. The fallback above returns "(this Collection)"
        // when p1 is the collection itself, which keeps a self-containing collection from printing
        // recursively. Otherwise it returns p1.toString(), which gives "null" for a null p1.
        return Unit
    }
}
