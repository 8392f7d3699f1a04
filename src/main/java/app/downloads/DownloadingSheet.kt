/*
 * Shows a bottom-sheet dialog with a count, a label, a hint and three actions. onCreateView inflates
 * the layout and builds the binding by hand. onViewCreated fills the count, wires close, view downloads and watch
 * now to SheetActionListener with codes 0, 1 and 2, and launches MultiTaskContinuation.collectDownloading. onStart
 * adjusts the sheet container, and onDestroyView drops the binding.
 */
package app.downloads

import androidx.viewbinding.ViewBindings
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.binding.DownloadingSheetBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.ui.updates.UpdateCollector
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.MultiTaskContinuation
import com.sellania.movies.tv.R
import kotlinx.coroutines.launch

class DownloadingSheet : BottomSheetDialogFragment() {
    private var _binding: DownloadingSheetBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView. Reading it outside that span throws NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * This sheet's view must exist.
     */
    fun setLabels(labelRes: Int, hintRes: Int) {
        val b = binding
        b.label.setText(labelRes)
        b.hint.setText(hintRes)
    }

    /** Refreshes the labels from the current download records (UpdateCollector 1). */
    suspend fun updateList() = UpdateCollector(this, 1).emit(DownloadEngine.downloads.value)

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // With no dialog or no design_bottom_sheet view, nothing is changed.
        val dialog = this.dialog
        if (dialog != null) {
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                // The container becomes transparent, so only the inflated layout's own background
                // shows.
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.peekHeight = 0
            }
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // Bundle.getInt returns 1 when "count" is absent, so the count shows 1 by default.
        binding.count.text = requireArguments().getInt("count", 1).toString()
        binding.close.setOnClickListener(SheetActionListener(this, 0))

        binding.viewDownloads.setOnClickListener(SheetActionListener(this, 1))

        binding.watchNow.setOnClickListener(SheetActionListener(this, 2))

        // Launched in lifecycleScope, so the watch is cancelled when that lifecycle is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { MultiTaskContinuation.collectDownloading(this@DownloadingSheet) }
    }

    /**
     * Looks views up one at a time. The first missing one aborts inflation with its resource name.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_downloading_sheet, group, false)
        // Remembers the view that is looked up, for the error message.
        var missingId = R.id.close
        val close = ViewBindings.findChildViewById<ImageView>(view, R.id.close)
        if (close != null) {
            missingId = R.id.count
            val count = ViewBindings.findChildViewById<TextView>(view, R.id.count)
            if (count != null) {
                missingId = R.id.hint
                val hint = ViewBindings.findChildViewById<TextView>(view, R.id.hint)
                if (hint != null) {
                    missingId = R.id.icon
                    // The icon is only checked for presence and is not kept in the binding.
                    if (ViewBindings.findChildViewById<ImageView>(view, R.id.icon) != null) {
                        missingId = R.id.label
                        val label = ViewBindings.findChildViewById<TextView>(view, R.id.label)
                        if (label != null) {
                            missingId = R.id.viewDownloads
                            val viewDownloads = ViewBindings.findChildViewById<TextView>(view, R.id.viewDownloads)
                            if (viewDownloads != null) {
                                missingId = R.id.watchNow
                                val watchNow = ViewBindings.findChildViewById<TextView>(view, R.id.watchNow)
                                if (watchNow != null) {
                                    // The root must be a LinearLayout, or the cast throws
                                    // ClassCastException.
                                    val root = view as LinearLayout
                                    val newBinding = DownloadingSheetBinding()
                                    newBinding.close = close
                                    newBinding.count = count
                                    newBinding.hint = hint
                                    newBinding.label = label
                                    newBinding.viewDownloads = viewDownloads
                                    newBinding.watchNow = watchNow
                                    _binding = newBinding
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        // If hint is missing, missingId is R.id.hint and the message names that resource.
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }
}
