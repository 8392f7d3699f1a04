/*
 * Dispatches clicks on the transfer screen by the action code fixed at construction. Code 1 builds
 * the three-step guide dialog from its layout and wires a NextStepListener that shares one counter
 * with the first bindCarousel call. Codes 2 to 4 switch the source tab, and code 3 checks the
 * media-read permission first. Code 5 packs the selected items into extras for the send screen, 0
 * closes the screen, and any other code opens the receive screen.
 */
package transfer2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.nortano.app.ui.transfer.TransferActivity
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.nortano.app.ui.transfer.TransferSendActivity
import com.sellania.movies.tv.R
import views.ItemSavedBinding
import kotlin.jvm.internal.Ref

class TransferActionListener(private val activity: TransferActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                val nextLabel = R.string.transfer_guide_next
                // Inflated without a parent, so the layout root itself becomes the dialog view.
                val root = activity.layoutInflater.inflate(R.layout.dialog_transfer_guide, null, false)
                // Tracks the view that is looked up, to name it if it is missing
                var missingId = R.id.dots
                // Each required child is looked up in turn, and the first null falls through to
                // the exception below.
                val dots = ViewBindings.findChildViewById<LinearLayout>(root, R.id.dots)
                if (dots != null) {
                    missingId = R.id.next
                    val next = ViewBindings.findChildViewById<TextView>(root, R.id.next)
                    if (next != null) {
                        missingId = R.id.stepBody
                        val stepBody = ViewBindings.findChildViewById<TextView>(root, R.id.stepBody)
                        if (stepBody != null) {
                            missingId = R.id.stepTitle
                            val stepTitle = ViewBindings.findChildViewById<TextView>(root, R.id.stepTitle)
                            if (stepTitle != null) {
                                // The cast needs the layout root to be a LinearLayout, and any
                                // other root type throws here.
                                val layout = root as LinearLayout
                                val binding = ItemSavedBinding(layout, dots, next, stepBody, stepTitle)
                                val dialog = AlertDialog.Builder(activity).setView(layout).create()
                                // Clears the dialog window's default background so only the
                                // inflated layout draws.
                                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                                // Each triple holds title, body and button label, and only the
                                // last step labels its button as done.
                                val steps = listOf(
                                    Triple(
                                        R.string.transfer_guide_step1_title,
                                        R.string.transfer_guide_step1_body,
                                        nextLabel,
                                    ),
                                    Triple(
                                        R.string.transfer_guide_step2_title,
                                        R.string.transfer_guide_step2_body,
                                        nextLabel,
                                    ),
                                    Triple(
                                        R.string.transfer_guide_step3_title,
                                        R.string.transfer_guide_step3_body,
                                        R.string.transfer_guide_done,
                                    ),
                                )
                                // IntRef starts at 0, so the first step shows first;
                                // NextStepListener mutates this same object, so both stay in step.
                                val stepCounter = Ref.IntRef()
                                next.setOnClickListener(NextStepListener(stepCounter, steps, dialog, binding, activity))
                                TransferActivity.onCreate(binding, steps, stepCounter, activity)
                                dialog.show()
                                // Returning here skips the exception, which is reached only when a
                                // lookup failed.
                                return
                            }
                        }
                    }
                }
                // getResourceName gives the full package:type/entry name for the message.
                val resourceName = root.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
            2 -> activity.updateTabs(TransferSource.MOVIEBOX)
            3 -> {
                // From API 33 READ_MEDIA_VIDEO is checked, and older versions use
                // READ_EXTERNAL_STORAGE.
                val permission = if (Build.VERSION.SDK_INT >= 33) {
                    Manifest.permission.READ_MEDIA_VIDEO
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
                if (ContextCompat.checkSelfPermission(activity, permission) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    activity.updateTabs(TransferSource.LOCAL)
                } else {
                    // Without the permission the tab is not switched here; the launcher is started
                    // with the permission string instead.
                    activity.pickerLauncher.launch(permission)
                }
            }
            4 -> activity.updateTabs(TransferSource.RECEIVED)
            5 -> {
                // Keeps items in activity order whose key is selected, so selected ids with no
                // matching item are dropped.
                val selected = activity.items.filter { it.key in activity.selectedIds }
                if (selected.isEmpty()) {
                    Toast.makeText(activity, R.string.transfer_select, Toast.LENGTH_SHORT).show()
                } else {
                    val entries = selected.map { it.entry }
                    // Each entry becomes a scheme-prefixed string, where a file path wins over a
                    // uri and an entry with neither gives an empty string, so the list stays
                    // aligned with names and sizes.
                    val uris = entries.map { entry ->
                        val file = entry.file
                        val uri = entry.uri
                        when {
                            file != null -> "file:${file.absolutePath}"
                            uri != null -> "content:$uri"
                            else -> ""
                        }
                    }
                    // The three extras are parallel: index i of names, sizes and uris describes
                    // the same entry, so two selected items give three lists of length two.
                    val intent = Intent(activity, TransferSendActivity::class.java)
                    intent.putStringArrayListExtra("names", ArrayList(entries.map { it.name }))
                    intent.putExtra("sizes", entries.map { it.sizeBytes }.toLongArray())
                    intent.putStringArrayListExtra("uris", ArrayList(uris))
                    activity.startActivity(intent)
                }
            }
            else -> activity.startActivity(Intent(activity, TransferReceiveActivity::class.java))
        }
    }
}
