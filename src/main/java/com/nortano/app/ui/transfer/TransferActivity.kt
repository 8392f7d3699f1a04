/*
 * Shows a screen with three source tabs (MOVIEBOX, LOCAL, RECEIVED), a list, and send and receive
 * buttons. onCreate inflates activity_transfer, checks its required child views, builds the
 * binding and routes each tap to TransferActionListener with a distinct index. It then selects
 * MOVIEBOX. updateTabs is the single point for switching tabs: it restyles the tab labels and, in
 * a lifecycle coroutine, refills items, which only LOCAL fills, through loadItems. onResume
 * re-runs it for the current tab, and the companion onCreate renders one page of a help sequence
 * with its dots.
 */
package com.nortano.app.ui.transfer

import app.downloads.EpisodeListAdapter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.support.CallbackDispatcher
import com.nortano.app.data.local.TransferServer
import com.nortano.app.data.local.PrefsStore
import com.sellania.movies.tv.R
import databinding.TrafficQuotaViewBinding
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.viewbinding.ViewBindings
import insets.InsetsListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.downloads2.DispatchingCallback
import transfer2.TransferActionListener
import transfer2.TransferItem
import transfer2.TransferSource
import views.ItemSavedBinding

class TransferActivity : AppCompatActivity() {
    lateinit var binding: TrafficQuotaViewBinding
    /**
     * Starts on MOVIEBOX, is replaced by every updateTabs call, and is read by onResume to reload
     * the same tab.
     */
    var currentTab: TransferSource = TransferSource.MOVIEBOX
    /**
     * Cleared and refilled by updateTabs on each tab change; only the LOCAL tab adds entries in
     * this code.
     */
    val items = mutableListOf<TransferItem>()
    val adapter = EpisodeListAdapter(CallbackDispatcher(this, 19), 0.toByte())
    val selectedIds = mutableSetOf<String>()
    private var loadJob: Job? = null
    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity is started, as registerForActivityResult requires.
     */
    val pickerLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), DispatchingCallback(this, 19))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val view = layoutInflater.inflate(R.layout.activity_transfer, null as ViewGroup?, false)
        // Id reported when a required child view is missing
        var missingId = R.id.back
        // Lookups are chained so each runs only when the previous one found its view; missingId is
        // set just before each, so the exception names the first absent view, e.g. a layout with
        // header but without help reports help.
        val back = ViewBindings.findChildViewById<ImageButton>(view, R.id.back)
        if (back != null) {
            missingId = R.id.empty
            val empty = ViewBindings.findChildViewById<LinearLayout>(view, R.id.empty)
            if (empty != null) {
                missingId = R.id.emptyLabel
                val emptyLabel = ViewBindings.findChildViewById<TextView>(view, R.id.emptyLabel)
                if (emptyLabel != null) {
                    missingId = R.id.header
                    // header is only checked for presence; it is not passed into the binding.
                    if (ViewBindings.findChildViewById<FrameLayout>(view, R.id.header) != null) {
                        missingId = R.id.help
                        val help = ViewBindings.findChildViewById<ImageButton>(view, R.id.help)
                        if (help != null) {
                            missingId = R.id.list
                            val list = ViewBindings.findChildViewById<RecyclerView>(view, R.id.list)
                            if (list != null) {
                                missingId = R.id.receive
                                val receive = ViewBindings.findChildViewById<LinearLayout>(view, R.id.receive)
                                if (receive != null) {
                                    missingId = R.id.send
                                    val send = ViewBindings.findChildViewById<LinearLayout>(view, R.id.send)
                                    if (send != null) {
                                        missingId = R.id.tabLocal
                                        val tabLocal = ViewBindings.findChildViewById<TextView>(view, R.id.tabLocal)
                                        if (tabLocal != null) {
                                            missingId = R.id.tabMoviebox
                                            val tabMoviebox = ViewBindings.findChildViewById<TextView>(view, R.id.tabMoviebox)
                                            if (tabMoviebox != null) {
                                                missingId = R.id.tabReceived
                                                val tabReceived = ViewBindings.findChildViewById<TextView>(view, R.id.tabReceived)
                                                if (tabReceived != null) {
                                                    // The layout root must be a LinearLayout; another
                                                    // root type fails this cast rather than reaching the
                                                    // missing-view message.
                                                    val root = view as LinearLayout
                                                    binding = TrafficQuotaViewBinding(root, back, empty, emptyLabel, help, list, receive, send, tabLocal, tabMoviebox, tabReceived)
                                                    setContentView(root)
                                                    ViewCompat.setOnApplyWindowInsetsListener(binding.root as LinearLayout, InsetsListener(11))

                                                    (binding.back as ImageButton).setOnClickListener(TransferActionListener(this, 0))
                                                    (binding.help as ImageButton).setOnClickListener(TransferActionListener(this, 1))
                                                    (binding.list as RecyclerView).layoutManager = LinearLayoutManager(this, 1, false)
                                                    (binding.list as RecyclerView).adapter = adapter
                                                    (binding.list as RecyclerView).itemAnimator = null
                                                    // By this point the list is vertical (orientation 1,
                                                    // not reversed) with no item animator, so the full
                                                    // refreshes from updateTabs redraw without change
                                                    // animations; each tab gets its own
                                                    // TransferActionListener index, 2 to 4.
                                                    binding.tabMoviebox.setOnClickListener(TransferActionListener(this, 2))
                                                    binding.tabLocal.setOnClickListener(TransferActionListener(this, 3))
                                                    binding.tabReceived.setOnClickListener(TransferActionListener(this, 4))
                                                    (binding.send as LinearLayout).setOnClickListener(TransferActionListener(this, 5))
                                                    (binding.receive as LinearLayout).setOnClickListener(TransferActionListener(this, 6))
                                                    // currentTab already holds MOVIEBOX, but this call
                                                    // is what paints the tabs and fills the list the
                                                    // first time.
                                                    updateTabs(TransferSource.MOVIEBOX)
                                                    return
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    fun updateTabs(source: TransferSource) {
        currentTab = source
        val selected = ContextCompat.getDrawable(this, R.drawable.bg_transfer_tab_selected)
        val normal = ContextCompat.getDrawable(this, R.drawable.bg_transfer_tab)
        val secondary = ContextCompat.getColor(this, R.color.text_secondary)
        binding.tabMoviebox.background = if (currentTab == TransferSource.MOVIEBOX) selected else normal
        // The selected tab gets a fixed opaque text color and the others get text_secondary; the
        // same pattern repeats for each tab.
        binding.tabMoviebox.setTextColor(if (currentTab == TransferSource.MOVIEBOX) 0xFF12141A.toInt() else secondary)
        binding.tabLocal.background = if (currentTab == TransferSource.LOCAL) selected else normal
        binding.tabLocal.setTextColor(if (currentTab == TransferSource.LOCAL) 0xFF12141A.toInt() else secondary)
        binding.tabReceived.background = if (currentTab == TransferSource.RECEIVED) selected else normal
        binding.tabReceived.setTextColor(if (currentTab == TransferSource.RECEIVED) 0xFF12141A.toInt() else secondary)
        // lifecycleScope is cancelled when the activity is destroyed, so a slow load stops then
        // instead of writing into items afterwards.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // Refills the list with the entries of the chosen tab
            items.clear()
            // Only LOCAL loads entries, so choosing MOVIEBOX or RECEIVED leaves the list empty
            // after the clear above.
            if (source == TransferSource.LOCAL) {
                items.addAll(loadItems(this@TransferActivity))
            }
            adapter.items = items
            adapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list for the tab that was showing each time the activity returns to the
        // foreground.
        updateTabs(currentTab)
    }

    companion object {
        @JvmStatic
        suspend fun loadItems(activity: TransferActivity): List<TransferItem> {
            // The store query runs on the IO dispatcher, and the mapping below runs back on the
            // caller's context.
            val entries = withContext(Dispatchers.IO) { PrefsStore.querySharedFiles(activity) }
            // Each entry's id is prefixed local:, and its title drops the last extension and turns
            // underscores into spaces, e.g. My_Movie.mp4 becomes My Movie. A name like .mp4 leaves
            // a blank stem, so the full name is kept, and a name with no dot is used whole.
            return entries.map { local ->
                TransferItem(
                    key = "local:${local.uri}",
                    title = local.name.substringBeforeLast('.').replace('_', ' ').ifBlank { local.name },
                    sizeBytes = local.sizeBytes,
                    thumbUri = local.uri.toString(),
                    thumbFile = null,
                    entry = TransferServer.Entry(local.name, local.sizeBytes, uri = local.uri)
                )
            }
        }

        // Shows the help page at the current index and redraws the page dots
        @JvmStatic
        fun onCreate(pageBinding: ItemSavedBinding, list: List<Triple<Int, Int, Int>>, page: Ref.IntRef, activity: TransferActivity) {
            (pageBinding.firstText as TextView).setText(list[page.element].first)
            (pageBinding.secondText as TextView).setText(list[page.element].second)
            (pageBinding.thirdText as TextView).setText(list[page.element].third)
            // page.element must lie in 0 until list.size, or the list reads above throw
            // IndexOutOfBoundsException; each Triple holds string resource ids for the three
            // texts.
            val dotRow = pageBinding.dotRow as LinearLayout
            // The row is cleared first so repeated calls while paging replace the dots instead of
            // adding more.
            dotRow.removeAllViews()
            val density = activity.resources.displayMetrics.density
            // Sizes are given in dp and converted to pixels; at density 2.0 dots are 16 px square
            // with 12 px gaps.
            val dotSize = (8 * density).toInt()
            val spacing = (6 * density).toInt()
            for (i in list.indices) {
                val dot = View(activity)
                val params = ViewGroup.MarginLayoutParams(dotSize, dotSize)
                // Only gaps between dots get margin, so the first dot starts flush with the row.
                params.marginStart = if (i == 0) 0 else spacing
                dot.layoutParams = params
                // The dot whose index equals page.element is drawn as selected; with three pages
                // and page 1, the middle dot is highlighted.
                dot.setBackgroundResource(if (i == page.element) R.drawable.dot_selected else R.drawable.dot_default)
                dotRow.addView(dot)
            }
        }
    }
}
