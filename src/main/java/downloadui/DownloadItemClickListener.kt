/* Kind 0 sends the row's record to the pause/resume action, kind 1 opens its menu at the view. */
package downloadui

import android.view.View
import com.nortano.app.data.local.DownloadRecord

class DownloadItemClickListener(val holder: ActiveDownloadViewHolder, val record: DownloadRecord, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 0) holder.onAction(record) else holder.onMore(record, v)
    }
}
