/*
 * Routes receive-screen clicks by action code: 0 closes the screen, 1 opens the manual dialog, and
 * any other code resets the screen for a new scan.
 */
package transfer2

import android.view.View
import android.widget.LinearLayout
import androidx.camera.view.PreviewView
import com.nortano.app.ui.transfer.TransferReceiveActivity

class ReceiveActionListener(private val activity: TransferReceiveActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.showManualDialog()
            else -> {
                // Clearing scanned lets the frame callback accept a result again once scanning
                // restarts.
                activity.scanned = false
                val binding = activity.binding
                val progressPanel = binding.progressPanel as LinearLayout
                progressPanel.visibility = View.GONE
                val binding2 = activity.binding
                val scanUi = binding2.scanUi as LinearLayout
                scanUi.visibility = View.VISIBLE
                val binding3 = activity.binding
                val preview = binding3.preview as PreviewView
                preview.visibility = View.VISIBLE
                // The progress panel is hidden and the scan views shown before scanning starts.
                activity.startScanning()
            }
        }
    }
}
