/* DownloadingSheet buttons: 0 closes, 1 opens the downloads tab, 2 closes so the title can play. */
package app.downloads

import android.view.View
import com.nortano.app.MainActivity
import com.sellania.movies.tv.R

class SheetActionListener(val sheet: DownloadingSheet, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            1 -> (sheet.activity as? MainActivity)?.navigateTo(R.id.downloads)
        }
        sheet.dismiss()
    }
}
