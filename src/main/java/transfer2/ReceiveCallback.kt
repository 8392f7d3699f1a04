/*
 * Handles camera frames and the camera permission result for the receive screen. Unless the
 * activity is already marked scanned, a frame's first plane bytes are copied out and decoded as a
 * luminance source through a hybrid binarizer by hints. A result passing the "http" check sets
 * scanned and hands the text to a TaskRunner on the UI thread.
 */
package transfer2

import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.movies.tv.R
import app.tasks2.TaskRunner

class ReceiveCallback(private val activity: TransferReceiveActivity) : ActivityResultCallback<Boolean>, ImageAnalysis.Analyzer {
    override fun analyze(proxy: ImageProxy) {
        // Once scanned is set, later frames are only closed, so a single result is handed on.
        if (activity.scanned) {
            proxy.close()
            return
        }
        try {
            val buffer = proxy.planes[0].buffer
            val remaining = buffer.remaining()
            val plane = proxy.planes[0].rowStride
            val height = proxy.height
            // Copies the buffer's remaining bytes into a fresh array before the frame is closed.
            val data = ByteArray(remaining)
            buffer.get(data)
            val copy = PlanarYUVLuminanceSource(data, plane, height, 0, 0, proxy.width, height, false)
            val hints = activity.hints
            val binaryBitmap = BinaryBitmap(HybridBinarizer(copy))
            val result = hints.decodeWithState(binaryBitmap).text
            if (result!!.startsWith("http", true)) {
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

    override fun onActivityResult(value: Boolean) {
        val granted = value
        // A denied result leaves scanning off and shows the camera-permission message instead.
        if (granted) {
            activity.startScanning()
        } else {
            val binding = activity.binding
            (binding.progressLabel as TextView).setText(R.string.transfer_permission_camera)
        }
    }
}
