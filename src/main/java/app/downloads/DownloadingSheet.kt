/*
 * Shows a bottom-sheet dialog with a count, a label, a hint and three actions. z inflates the
 * layout and builds the binding by hand. L fills the count, wires close, view downloads and watch
 * now to SheetActionListener with codes 0, 1 and 2, and launches watchDownloadingSheet. J adjusts
 * the sheet container, and B drops the binding, so binding is usable only between z and B.
 */
package app.downloads

import app.dispatch.e_2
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
import com.nortano.app.data.local.watchDownloadingSheet
import com.sellania.movies.tv.R
import kotlinx.coroutines.launch

class DownloadingSheet : n9.f_2() {
    private var _binding: DownloadingSheetBinding? = null
    /**
     * Non-null only between z and B. Reading it outside that span throws NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Acts on the sheet passed in, not on this. That sheet's z must have run and its B must not
     * have run yet.
     */
    fun setLabels(sheet: DownloadingSheet, labelRes: Int, hintRes: Int) {
        val b = sheet.binding
        b.label.setText(labelRes)
        b.hint.setText(hintRes)
    }

    override fun B() {
        super.B()
        _binding = null
    }

    override fun J() {
        super.J()
        // With no dialog or no design_bottom_sheet view, nothing is changed.
        val dialog = b1
        if (dialog != null) {
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                // The container becomes transparent, so only the inflated layout's own background
                // shows.
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.A(bottomSheet)
                behavior.H(BottomSheetBehavior.STATE_EXPANDED)
                behavior.J = true
                behavior.G(0)
            }
        }
    }

    override fun L(view: View, bundle: Bundle?) {
        // Bundle.getInt returns 1 when "count" is absent, so the count shows 1 by default.
        binding.count.text = Q().getInt("count", 1).toString()
        binding.close.setOnClickListener(SheetActionListener(this, 0))

        binding.viewDownloads.setOnClickListener(SheetActionListener(this, 1))

        binding.watchNow.setOnClickListener(SheetActionListener(this, 2))

        // Launched in lifecycleScope, so the watch is cancelled when that lifecycle is destroyed.
        p().lifecycleScope.launch { watchDownloadingSheet(this@DownloadingSheet) }
    }

    /**
     * Looks views up one at a time. The first missing one aborts inflation with its resource name.
     */
    override fun z(inflater: LayoutInflater, group: ViewGroup?): View {
        val view = inflater.inflate(R.layout.dialog_downloading_sheet, group, false)
        // Remembers the view that is looked up, for the error message.
        var missingId = R.id.close
        val close = e_2.y(view, R.id.close) as ImageView?
        if (close != null) {
            missingId = R.id.count
            val count = e_2.y(view, R.id.count) as TextView?
            if (count != null) {
                missingId = R.id.hint
                val hint = e_2.y(view, R.id.hint) as TextView?
                if (hint != null) {
                    missingId = R.id.icon
                    // The icon is only checked for presence and is not kept in the binding.
                    if (e_2.y(view, R.id.icon) as ImageView? != null) {
                        missingId = R.id.label
                        val label = e_2.y(view, R.id.label) as TextView?
                        if (label != null) {
                            missingId = R.id.viewDownloads
                            val viewDownloads = e_2.y(view, R.id.viewDownloads) as TextView?
                            if (viewDownloads != null) {
                                missingId = R.id.watchNow
                                val watchNow = e_2.y(view, R.id.watchNow) as TextView?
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
