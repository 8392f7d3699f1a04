/* View binding for dialog_downloading_sheet; fields are filled by DownloadingSheet. */
package app.binding

import android.widget.ImageView
import android.widget.TextView

class DownloadingSheetBinding {
    lateinit var close: ImageView
    lateinit var count: TextView
    lateinit var hint: TextView
    lateinit var label: TextView
    lateinit var viewDownloads: TextView
    lateinit var watchNow: TextView
}
