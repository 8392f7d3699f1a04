/*
 * Runs one deferred action, picked by the integer kind given at construction, on the stored obj
 * and arg. Each branch casts obj and arg to the types it expects, so pairing a kind with the wrong
 * objects throws ClassCastException when run. Kind 12 starts connecting to a scanned address, kind
 * 13 binds the QR scanner's camera; kinds 1 and 8 and any kind without a branch (a finished job)
 * are library cases. (The other kinds of the first dump were library internals of camera and
 * media code, which the libraries themselves run.)
 */
package app.tasks2

import android.app.job.JobParameters
import android.app.job.JobService
import android.graphics.SurfaceTexture
import android.view.Surface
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
            1 -> {
                (obj as androidx.media3.common.util.Consumer<Any>).accept(arg!!)
            }
            8 -> {
                val surface = obj as Surface
                val texture = arg as SurfaceTexture
                // Both the Surface and the SurfaceTexture it wraps are released, the Surface
                // first.
                surface.release()
                texture.release()
            }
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
            else -> {
                // Passing false to jobFinished reports the job as done without asking the
                // scheduler to reschedule it.
                val service = obj as JobService
                val params = arg as JobParameters
                service.jobFinished(params, false)
            }
        }
    }
}
