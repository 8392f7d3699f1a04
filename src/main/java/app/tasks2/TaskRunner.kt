/*
 * Runs one deferred action, picked by the integer kind given at construction, on the stored obj
 * and arg. Each branch casts obj and arg to the types it expects, so pairing a kind with the wrong
 * objects throws ClassCastException when run. Kind 12 starts connecting to a scanned address, kind
 * 13 binds the QR scanner's camera. (The other kinds of the first dump were library internals of
 * camera, media and job-scheduler code, which the libraries themselves run.)
 */
package app.tasks2

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import com.nortano.app.ui.transfer.TransferReceiveActivity
import transfer2.ReceiveCallback

/** Deferred callback that runs the task selected by [_kind] on [obj] with [arg]. */
class TaskRunner(
    @JvmField val _kind: Int,
    @JvmField val obj: Any?,
    @JvmField val arg: Any?,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (_kind) {
            12 -> {
                val activity = obj as TransferReceiveActivity
                val text = arg as String
                activity.startConnecting(text)
            }
            13 -> {
                val activity = obj as TransferReceiveActivity
                val providerFuture = arg as ListenableFuture<ProcessCameraProvider>
                // runCatching with getOrNull means any failure getting the provider leaves the
                // activity untouched and skips all setup below.
                val provider = runCatching { providerFuture.get() }.getOrNull()
                if (provider != null) {
                    activity.cameraProvider = provider

                    // Preview bound to the on-screen PreviewView.
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(activity.binding.preview.surfaceProvider)

                    // Image analysis (latest frame only) feeding frames to the receive callback.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    analysis.setAnalyzer(activity.executor, ReceiveCallback(activity))

                    // Failures from unbindAll or bindToLifecycle are swallowed; unbindAll always
                    // runs before the activity, the back camera and both use cases are bound.
                    runCatching {
                        provider.unbindAll()
                        provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    }
                }
            }
        }
    }
}
