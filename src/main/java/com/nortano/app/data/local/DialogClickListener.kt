/*
 * Handles positive-button clicks for three dialogs, chosen by caseIndex. Target and payload are
 * cast to the types that case expects, so a caller passing other types makes onClick throw
 * ClassCastException.
 */
package com.nortano.app.data.local

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.movies.tv.R

/**
 * Case 0 takes an Activity and an UpdateInfo, case 1 takes a DownloadRecord and a
 * DownloadsFragment, and any other index takes an EditText and a TransferReceiveActivity.
 */
class DialogClickListener(private val caseIndex: Int, private val target: Any, private val payload: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (caseIndex) {
            0 -> {
                val activity = target as Activity
                val info = payload as UpdateInfo
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Any failure to start the viewer, such as no app handling the URL, becomes a
                // toast rather than a crash.
                runCatching { activity.startActivity(intent) }
                    .onFailure {
                        Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                    }
            }
            1 -> {
                val record = target as DownloadRecord
                val fragment = payload as DownloadsFragment
                DownloadEngine.removeDownload(record.id)
                fragment.showToast(R.string.downloads_deleted)
            }
            else -> {
                val address = target as EditText
                val fragment = payload as TransferReceiveActivity
                val manual = address.text.toString().trim()
                // Input made only of spaces trims to empty, so the status line shows a hint and
                // the dialog opens again for another try.
                if (manual.isEmpty()) {
                    (fragment.binding.statusText as TextView).setText(R.string.transfer_no_address)
                    fragment.showManualDialog()
                } else {
                    fragment.startConnecting(manual)
                }
            }
        }
    }
}
