/*
 * Lets the user receive files from another device, either by scanning a QR code through the camera
 * preview or by typing an address into a dialog. onCreate checks the camera permission and chooses
 * between scanning and the manual dialog. Both paths end in startConnecting, which stops the
 * scanner, swaps the scan UI for a progress panel and launches TransferReceiveCoroutine with the
 * address. showFailure turns that same panel into an error state with a close button. lastAddress
 * lives in the companion, so the manual dialog is prefilled with the last address tried, even in a
 * new instance.
 */
package com.nortano.app.ui.transfer

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import bindings.ActivityBinding
import com.nortano.app.data.local.DialogClickListener
import com.sellania.movies.tv.R
import androidx.viewbinding.ViewBindings
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import insets.InsetsListener
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import app.tasks2.TaskRunner
import transfer.TransferReceiveCoroutine
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TransferReceiveActivity : AppCompatActivity() {

    lateinit var binding: ActivityBinding

    /**
     * Stays null until set elsewhere; both stop calls use a safe call inside runCatching, so a
     * missing or failing scanner is ignored.
     */
    var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set to true by startConnecting once an address has been accepted.
     */
    var scanned = false
    val httpClient = OkHttpClient()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Limits decoding to QR codes and turns on the slower, more thorough TRY_HARDER mode.
     */
    val hints = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        ))
    }

    /**
     * Handles the permission result: if granted it starts scanning, and if denied it falls back to
     * manual entry. onCreate launches it when CAMERA is not yet granted.
     */
    val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) startScanning() else showManualDialog() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val view = layoutInflater.inflate(R.layout.activity_transfer_receive, null, false)
        // Every child view of the layout is required.
        fun missing(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Each lookup throws a NullPointerException naming the missing resource, so a layout
        // mismatch fails here rather than at a later view access.
        val back: ImageButton = ViewBindings.findChildViewById(view, R.id.back) ?: throw missing(R.id.back)
        val manual: TextView = ViewBindings.findChildViewById(view, R.id.manual) ?: throw missing(R.id.manual)
        val preview: PreviewView = ViewBindings.findChildViewById(view, R.id.preview) ?: throw missing(R.id.preview)
        val progressAction: TextView = ViewBindings.findChildViewById(view, R.id.progressAction) ?: throw missing(R.id.progressAction)
        val progressHint: TextView = ViewBindings.findChildViewById(view, R.id.progressHint) ?: throw missing(R.id.progressHint)
        val progressLabel: TextView = ViewBindings.findChildViewById(view, R.id.progressLabel) ?: throw missing(R.id.progressLabel)
        val progressPanel: LinearLayout = ViewBindings.findChildViewById(view, R.id.progressPanel) ?: throw missing(R.id.progressPanel)
        val progressSpinner: ProgressBar = ViewBindings.findChildViewById(view, R.id.progressSpinner) ?: throw missing(R.id.progressSpinner)
        val scanUi: LinearLayout = ViewBindings.findChildViewById(view, R.id.scanUi) ?: throw missing(R.id.scanUi)
        val root = view as FrameLayout
        val receiveBinding = ActivityBinding()
        receiveBinding.root = root
        receiveBinding.back = back
        receiveBinding.manual = manual
        receiveBinding.preview = preview
        receiveBinding.progressAction = progressAction
        receiveBinding.progressHint = progressHint
        receiveBinding.progressLabel = progressLabel
        receiveBinding.progressPanel = progressPanel
        receiveBinding.progressSpinner = progressSpinner
        receiveBinding.scanUi = scanUi
        binding = receiveBinding
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, InsetsListener(12))

        binding.back.setOnClickListener { finish() }
        binding.manual.setOnClickListener { showManualDialog() }
        // This button also closes the screen; startConnecting hides it and showFailure shows it
        // again.
        binding.progressAction.setOnClickListener { finish() }

        // Without camera permission the hint text is set and the permission is requested; the
        // result starts the scanner or, when denied, opens the manual dialog.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startScanning()
        } else {
            binding.progressHint.setText(R.string.transfer_no_address)
            cameraPermission.launch(android.Manifest.permission.CAMERA)
        }
    }

    fun startScanning() {
        // The camera is initialised once and shared by later callers.
        val future = ProcessCameraProvider.getInstance(this)
        // The completion listener is given the main-thread executor, so its work runs on the UI
        // thread.
        future.addListener(
            TaskRunner(13, this, future),
            ContextCompat.getMainExecutor(this),
        )
    }

    fun startConnecting(address: String) {
        // Returns early on a finishing activity, so no views are changed and no coroutine is
        // launched.
        if (isFinishing) return
        scanned = true
        // Stored in the companion so the next manual dialog starts with this address.
        lastAddress = address
        // Stopping the scanner first keeps the camera from running behind the progress panel;
        // errors while stopping are swallowed.
        runCatching { cameraProvider?.unbindAll() }
        binding.preview.visibility = View.GONE
        binding.scanUi.visibility = View.GONE
        binding.progressPanel.visibility = View.VISIBLE
        binding.progressSpinner.visibility = View.VISIBLE
        binding.progressAction.visibility = View.GONE
        binding.progressLabel.setText(R.string.transfer_scan_connecting)
        binding.progressHint.text = ""
        // Launched in lifecycleScope, so the connection coroutine is cancelled when the activity
        // is destroyed.
        lifecycleScope.launch { TransferReceiveCoroutine(this@TransferReceiveActivity, address).invokeSuspend() }
    }

    fun showManualDialog() {
        val input = EditText(this).apply {
            // Shows the expected form of scheme, host and port; 8787 is the first port the sender
            // tries to bind.
            hint = "http://192.168.0.10:8787"
            setText(lastAddress)
            setSingleLine()
            setPadding(48, 32, 48, 32)
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.transfer_scan_manual)
        builder
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.transfer_receive, DialogClickListener(2, input, this))
            .show()
    }

    companion object {
        var lastAddress = ""

        /**
         * Takes the activity explicitly, because it sits in the companion. It hides the spinner,
         * shows the failure texts and reveals the close button.
         */
        fun showFailure(activity: TransferReceiveActivity) {
            activity.binding.progressSpinner.visibility = View.GONE
            activity.binding.progressLabel.setText(R.string.transfer_received_failed)
            activity.binding.progressHint.setText(R.string.transfer_scan_failed)
            activity.binding.progressPanel.visibility = View.VISIBLE
            activity.binding.progressAction.visibility = View.VISIBLE
        }
    }

    /**
     * The scanner is stopped and the executor shut down before super.onDestroy.
     */
    override fun onDestroy() {
        runCatching { cameraProvider?.unbindAll() }
        executor.shutdown()
        super.onDestroy()
    }
}
