/*
 * Handles camera frames and the camera permission result for the receive screen. Unless the
 * activity is already marked scanned, a frame's first plane bytes are copied out and passed
 * through e5.e_2, ad.g_2 and wc.b_2 to hints. A result passing the "http" check sets scanned and
 * hands the text to a TaskRunner on the UI thread.
 */
package transfer2

import app.dispatch.g0_2
import app.dispatch.o1
import android.widget.TextView
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.movies.tv.R
import sf.o_2
import app.tasks2.TaskRunner

class ReceiveCallback(private val activity: TransferReceiveActivity) : e.b_2, g0_2 {
    override fun b(proxy: o1) {
        val m = proxy.b
        // Once scanned is set, later frames are only closed, so a single result is handed on.
        if (activity.scanned) {
            proxy.close()
            return
        }
        try {
            val buffer = m.e()[0].g()
            val remaining = buffer.remaining()
            val plane = m.e()[0].k()
            val height = proxy.X
            // Copies the buffer's remaining bytes into a fresh array before the frame is closed.
            val data = ByteArray(remaining)
            buffer.get(data)
            val copy = e5.e_2(data, plane, height, proxy.f, height)
            val hints = activity.hints
            val binaryBitmap = wc.b_2(ad.g_2(copy))
            if (hints.b == null) hints.c(null)
            val result = hints.b(binaryBitmap).a
            if (o_2.v0(result!!, "http", true)) {
                // Setting scanned before posting the task makes later frames return at the check
                // above.
                activity.scanned = true
                activity.runOnUiThread(TaskRunner(12, activity, result))
            }
        } catch (x: Exception) {
            // ignored
        } finally {
            // Closing in finally releases the frame whether decoding succeeded or threw.
            proxy.close()
        }
    }

    override fun k(value: Any?) {
        val granted = value as Boolean
        // A denied result leaves scanning off and shows the camera-permission message instead.
        if (granted) {
            activity.startScanning()
        } else {
            val binding = activity.binding
            (binding.statusText as TextView).setText(R.string.transfer_permission_camera)
        }
    }
}
