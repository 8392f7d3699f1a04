/* View binding for dialog_download_sheet; fields are filled by DownloadSheet. */
package sheet

import android.view.View

/**
 * Nullable, untyped slots for the download sheet's views. Each field stays null until the sheet
 * assigns it, so readers must check.
 */
class SheetBinding(val kind: Int) {
    var audioChip: View? = null
    var cardDivider: View? = null
    var close: View? = null
    var downloadButton: View? = null
    var downloadLabel: View? = null
    var episodeList: View? = null
    var resolutionRow: View? = null
    var seasonChip: View? = null
    var seasonLabel: View? = null
    var selectAll: View? = null
    var selectAllLabel: View? = null
    var uploader: View? = null
}
