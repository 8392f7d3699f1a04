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

import app.dispatch.e_2
import app.dispatch.v_2
import app.dispatch.x_2
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.lifecycle.lifecycleScope
import bindings.ActivityBinding
import com.nortano.app.data.local.DialogClickListener
import com.sellania.movies.tv.R
import f.b_2
import app.tasks.r_2
import h.f_2
import h.j
import hc.c_2
import insets.InsetsListener
import j1.h_2
import app.downloads2.q_2
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import p0.d_2
import app.tasks2.TaskRunner
import transfer.TransferReceiveCoroutine
import u1.h0_2
import wc.a_2
import wc.g_2
import y0.k_2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TransferReceiveActivity : j() {

    lateinit var binding: ActivityBinding

    /**
     * Stays null until set elsewhere; both stop calls use a safe call inside runCatching, so a
     * missing or failing scanner is ignored.
     */
    var scanner: d_2? = null
    /**
     * Set to true by startConnecting once an address has been accepted.
     */
    var scanned = false
    val httpClient = OkHttpClient()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Limits decoding to QR codes and turns on the slower, more thorough TRY_HARDER mode.
     */
    val hints = g_2().apply {
        c(mapOf(
            wc.d_2.POSSIBLE_FORMATS to listOf(a_2.QR_CODE),
            wc.d_2.TRY_HARDER to true,
        ))
    }

    init {
        // Handles the permission result: if granted it starts scanning, and if denied it falls
        // back to manual entry.
        registerForActivityResult(
            b_2(1),
        ) { granted -> if (granted) startScanning() else showManualDialog() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sa.b_2.u(window, false)
        val view = layoutInflater.inflate(R.layout.activity_transfer_receive, null, false)
        // Every child view of the layout is required.
        fun missing(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Each lookup throws a NullPointerException naming the missing resource, so a layout
        // mismatch fails here rather than at a later view access.
        val back: ImageButton = e_2.y(view, R.id.back) ?: throw missing(R.id.back)
        val manual: TextView = e_2.y(view, R.id.manual) ?: throw missing(R.id.manual)
        val preview: PreviewView = e_2.y(view, R.id.preview) ?: throw missing(R.id.preview)
        val progressAction: TextView = e_2.y(view, R.id.progressAction) ?: throw missing(R.id.progressAction)
        val progressHint: TextView = e_2.y(view, R.id.progressHint) ?: throw missing(R.id.progressHint)
        val progressLabel: TextView = e_2.y(view, R.id.progressLabel) ?: throw missing(R.id.progressLabel)
        val progressPanel: LinearLayout = e_2.y(view, R.id.progressPanel) ?: throw missing(R.id.progressPanel)
        val progressSpinner: ProgressBar = e_2.y(view, R.id.progressSpinner) ?: throw missing(R.id.progressSpinner)
        val scanUi: LinearLayout = e_2.y(view, R.id.scanUi) ?: throw missing(R.id.scanUi)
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
        h0_2.u(binding.root, InsetsListener(12))

        binding.back.setOnClickListener { finish() }
        binding.manual.setOnClickListener { showManualDialog() }
        // This button also closes the screen; startConnecting hides it and showFailure shows it
        // again.
        binding.progressAction.setOnClickListener { finish() }

        // Without camera permission the hint text is set and the manual dialog opens at once; no
        // scanner is started.
        if (h_2.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startScanning()
        } else {
            binding.progressHint.setText(R.string.transfer_no_address)
            showManualDialog()
        }
    }

    fun startScanning() {
        val provider = d_2.g
        // The camera is initialised once and shared by later callers.
        val cameraFuture: k_2 = synchronized(provider.a) {
            provider.b ?: android.support.v4.media.session.b_2.o(v_2(provider, x_2(this)))
                .also { provider.b = it }
        }
        val transform = q_2(r_2(this, 3), 10)
        val future = f0.h_2.f(
            cameraFuture,
            c_2(transform),
            d0.e_2.i(),
        )
        // The completion listener is given the main-thread executor, so its work runs on the UI
        // thread.
        future.a(
            TaskRunner(13, this, future),
            h_2.getMainExecutor(this),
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
        runCatching { scanner?.f() }
        binding.preview.visibility = View.GONE
        binding.scanUi.visibility = View.GONE
        binding.progressPanel.visibility = View.VISIBLE
        binding.progressSpinner.visibility = View.VISIBLE
        binding.progressAction.visibility = View.GONE
        binding.progressLabel.setText(R.string.transfer_scan_connecting)
        binding.progressHint.text = ""
        // Launched in lifecycleScope, so the connection coroutine is cancelled when the activity
        // is destroyed.
        lifecycleScope.launch(block = TransferReceiveCoroutine(null, this, address))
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
        val builder = f_2(this)
        builder.a(R.string.transfer_scan_manual)
        builder
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.transfer_receive, DialogClickListener(2, input, this))
            .b()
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
        runCatching { scanner?.f() }
        executor.shutdown()
        super.onDestroy()
    }
}
