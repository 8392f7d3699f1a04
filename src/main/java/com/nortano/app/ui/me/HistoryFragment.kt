/*
 * Shows locally stored history grouped by day, with back and clear buttons. onCreateView inflates
 * and binds the views, onViewCreated gets the LocalListStore and attaches the adapter, and onResume
 * rebuilds the list from the store every time it runs. loadHistory uses store and adapter, which
 * are lateinit and set only in onViewCreated, so onResume must run after it. onDestroyView detaches
 * the adapter and drops the binding.
 */
package com.nortano.app.ui.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.data.local.LocalListStore
import com.sellania.movies.tv.R
import app.history.DayHeaderItem
import app.history.HistoryActions
import app.history.HistoryEntryItem
import app.history.HistoryFragmentClickListener
import app.history.HistoryListAdapter
import app.history.ResourceInfo
import historybinding.FragmentHistoryBinding
import androidx.core.view.ViewCompat
import insets.InsetsListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HistoryFragment : BaseFragment() {

    private var binding: FragmentHistoryBinding? = null
    lateinit var store: LocalListStore<HistoryEntry>
    private lateinit var adapter: HistoryListAdapter

    override fun onDestroyView() {
        binding!!.list.adapter = null
        binding = null
        super.onDestroyView()
    }

    /**
     * Reloads from the store on every call, so entries changed elsewhere appear when onResume runs again.
     */
    override fun onResume() {
        super.onResume()
        loadHistory()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        store = LocalListStore.history.getInstance(requireContext())

        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root, InsetsListener(11))

        binding!!.back.setOnClickListener(HistoryFragmentClickListener(this, 0))
        binding!!.clear.setOnClickListener(HistoryFragmentClickListener(this, 1))

        adapter = HistoryListAdapter(HistoryActions(this, 0), HistoryActions(this, 1), HistoryActions(this, 2))
        binding!!.list.layoutManager = LinearLayoutManager(requireContext())
        binding!!.list.adapter = adapter
    }

    // Builds the list with a day header before the first entry of each calendar day.
    fun loadHistory() {
        // Newest first, so each header precedes all entries of its day and days appear in
        // descending order.
        val entries = store.loadEntries().sortedByDescending { it.updatedAtMs }

        val items = ArrayList<ResourceInfo>()
        // -1 marks that no day has been seen yet, so the first entry always gets a header; the
        // Calendar built from -1 is never compared because the >= 0 test short-circuits.
        var lastDayMs: Long = -1
        for (entry in entries) {
            val entryCal = Calendar.getInstance().apply { timeInMillis = entry.updatedAtMs }
            val lastCal = Calendar.getInstance().apply { timeInMillis = lastDayMs }
            // Days compare by year and day of year in the default time zone: entries at 23:50 and
            // 00:10 the next day are twenty minutes apart but get separate headers.
            val sameDay = lastDayMs >= 0 &&
                entryCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR) &&
                entryCal.get(Calendar.DAY_OF_YEAR) == lastCal.get(Calendar.DAY_OF_YEAR)
            if (!sameDay) {
                // Labels look like "Mar.05", with English month names and no year, so the same
                // date in two different years shows the same label under two headers.
                val dayLabel = SimpleDateFormat("MMM.dd", Locale.ENGLISH)
                    .format(Date(entry.updatedAtMs))
                items.add(DayHeaderItem(dayLabel))
                lastDayMs = entry.updatedAtMs
            }
            items.add(HistoryEntryItem(entry))
        }

        adapter.submitList(items)

        // With no entries only the empty view shows; otherwise the list and clear button show and
        // the empty view hides.
        binding!!.empty.isVisible = entries.isEmpty()
        binding!!.list.isVisible = entries.isNotEmpty()
        binding!!.clear.isVisible = entries.isNotEmpty()
    }

    // Inflates fragment_history and binds its views; a missing required view is reported by its resource name.
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_history, group, false)
        // missingId tracks the view being looked up so a null lookup names it; bar and title are
        // checked but not kept in the binding.
        var missingId = R.id.back
        val back = ViewBindings.findChildViewById<ImageButton>(view, R.id.back)
        if (back != null) {
            missingId = R.id.bar
            if (ViewBindings.findChildViewById<FrameLayout>(view, R.id.bar) != null) {
                missingId = R.id.clear
                val clear = ViewBindings.findChildViewById<ImageButton>(view, R.id.clear)
                if (clear != null) {
                    missingId = R.id.empty
                    val empty = ViewBindings.findChildViewById<LinearLayout>(view, R.id.empty)
                    if (empty != null) {
                        missingId = R.id.list
                        val list = ViewBindings.findChildViewById<RecyclerView>(view, R.id.list)
                        if (list != null) {
                            missingId = R.id.title
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.title) != null) {
                                val root = view as LinearLayout
                                binding = FragmentHistoryBinding(root, back, clear, empty, list, 4)
                                return root
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
