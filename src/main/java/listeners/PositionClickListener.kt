/* Sends a row position to the adapter's callback, which toggles that row's selection. */
package listeners

import android.view.View
import app.downloads.EpisodeListAdapter

class PositionClickListener(val adapter: EpisodeListAdapter, val position: Int, val kind: Int) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        (adapter.owner as (Int) -> Any?).invoke(position)
    }
}
