/*
 * One two-argument function object in which kind picks one of several unrelated behaviours and
 * target carries the state each one needs. The behaviours are starting a download from a result
 * bundle, showing a folder's action popup, filtering sport matches by league, finding delimiter
 * positions in a char sequence. The search
 * kinds return a pair of index and match length, or null when nothing matches.
 */
package app.downloads

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.view.ContextThemeWrapper
import app.downloads2.ActionMenuListener
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportTile
import com.nortano.app.ui.downloads.DownloadFolderFragment
import com.sellania.movies.tv.R
import app.home.RowsViewHolder
import app.downloads2.DownloadFolder

class DispatchFunction(val target: Any?, val kind: Int) : (Any?, Any?) -> Any? {

/**
 * The arguments are cast to whatever the chosen kind expects, so passing the wrong types for a
 * kind throws ClassCastException.
 */
override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
    0 -> {
        val owner = target as DownloadSheet
        val bundle = second as Bundle
        // The download starts only when the bundle has ready set to true, and a missing key reads
        // as false.
        if (bundle.getBoolean("ready")) {
            owner.startDownload()
        }
        return Unit
    }
    1 -> {
        val owner = target as DownloadFolderFragment
        val folder = first as DownloadFolder
        val anchor = second as View
        // Only the folder's first record is used, and an empty folder shows no menu.
        val record = folder.records.firstOrNull() ?: return Unit
        val wrapper = ContextThemeWrapper(anchor.context, R.style.ThemeOverlay_NortaNo_Popup)
        val popup = PopupMenu(wrapper, anchor)
        popup.menu.add(0, 1, 0, R.string.downloads_play)
        // Save is offered only while the record has no gallery URI, and ActionMenuListener
        // receives item ids 1 to 3 for play, save and delete.
        if (record.galleryUri == null) popup.menu.add(0, 2, 1, R.string.downloads_save_action)
        popup.menu.add(0, 3, 2, R.string.downloads_delete)
        popup.setOnMenuItemClickListener(ActionMenuListener(0, owner, record))
        popup.show()
        return Unit
    }
    2 -> {
        val owner = target as RowsViewHolder
        val tile = first as SportTile
        val source = owner.items
        // A tile with no league shows every match; otherwise leagues are compared ignoring case,
        // so "NBA" and "nba" both pass.
        val filtered = if (tile.league == null) source else source.filter {
            val s = it as SportMatch
            s.league.equals(tile.league, true)
        }
        owner.cardAdapter.submit(filtered)
        
        owner.binding.empty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        return Unit
    }
    3 -> {
        val source = target as CharArray
        val cs = first as CharSequence
        val from = second as Int
        // This is a case-sensitive search for any of the target's chars at or after from,
        // returning the index with length 1, or null.
        val match = cs.indexOfAny(source, from, false)
        return if (match >= 0) Pair(match, 1) else null
    }
    4 -> {
        val source = target as List<String>
        val cs = first as CharSequence
        val from = second as Int
        // Earliest position at or after the start where any of the delimiters occurs.
        val match = if (source.size == 1) {
            val single = source.single()
            val idx = cs.indexOf(single, from, false)
            if (idx >= 0) Pair(idx, single) else null
        } else {
            // A negative start is clamped to 0 here, while the single-delimiter branch passes from
            // to indexOf unchanged.
            val start = if (from >= 0) from else 0
            // The range ends at cs.length inclusive, so at the final position only an empty
            // delimiter can match, and the loop runs only when start is at most that length.
            val indices: IntProgression = IntRange(start, cs.length)
            val seq = cs as? String
            if (seq != null) {
                val step = indices.step
                if ((step > 0 && start <= indices.last) || (step < 0 && indices.last <= start) ) {
                    var i = start
                    var found: String? = null
                    while (true) {
                        // At each position the first delimiter in list order wins, not the
                        // longest, so [a, ab] searched in "ab" gives length 1.
                        val word = source.firstOrNull {
                            it.regionMatches(0, seq, i, it.length, false)
                        }
                        if (word != null) { found = word; break }
                        if (i == indices.last) break
                        i += step
                    }
                    if (found != null) Pair(i, found) else null
                } else null
            } else {
            val step = indices.step
                if ((step > 0 && start <= indices.last) || (step < 0 && indices.last <= start) ) {
                    var i = start
                    var found: String? = null
                    while (true) {
                        val word = source.firstOrNull {
                            it.regionMatches(0, cs, i, it.length, false)
                        }
                        if (word != null) { found = word; break }
                        if (i == indices.last) break
                        i += step
                    }
                    if (found != null) Pair(i, found) else null
                } else null
            }
        }
        // The result pairs the index with the delimiter's length; for example, [ab, c] searched in
        // "xxcab" from 0 gives (2, 1).
        return match?.let { Pair(it.first, it.second.length) }
    }
    else -> return null
}
}
}
