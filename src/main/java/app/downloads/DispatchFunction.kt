/*
 * One two-argument function object in which kind picks one of several unrelated behaviours and
 * target carries the state each one needs. The behaviours are starting a download from a result
 * bundle, showing a folder's action popup, filtering sport matches by league, finding delimiter
 * positions in a char sequence, and folding a coroutine context element into a count. The search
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
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import uf.u1_2

@OptIn(InternalCoroutinesApi::class)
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
    else -> {
        val owner = target as yf.m_2
        val acc = first as Int
        val element = second as CoroutineContext.Element
        // An element that is not the one stored under its key in owner.b turns the count into
        // Int.MIN_VALUE, and an element that matches adds one.
        val key = element.key
        val expected = owner.b[key]
        if (key !== Job) return if (element !== expected) Int.MIN_VALUE else acc + 1
        // For the Job key, the element's Job is walked upward and must arrive at the expected Job,
        // otherwise error throws IllegalStateException.
        val collect = expected as Job?
        var ctx: Job? = element as Job?
        // Skips scope coroutines up to the first ancestor that is not one.
        while (ctx != null) {
            if (ctx === collect || ctx !is zf.r_2<*>) break
            val handle = u1_2.b.get(ctx) as ChildHandle?
            ctx = handle?.parent
        }
        if (ctx !== collect) error("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $ctx, expected child of $collect.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
        // When the expected Job is null the count is left unchanged.
        return if (collect == null) acc else acc + 1
    }
}
}
}
